/*
 * Holds a message text, a details text and an image found inside one container view. Each text is
 * hidden when given null, and the image is loaded from a theme attribute; any lookup failure is
 * logged and skipped.
 */
package atws.impact.search.scanner

import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import utils.CommonUtils2

internal class NoResultPanel(container: View, messageId: Int, detailsId: Int, iconId: Int) {

    private val message: TextView = container.findViewById(messageId)
    private val details: TextView = container.findViewById(detailsId)
    private val image: ImageView = container.findViewById(iconId)

    /**
     * A null string sets its view to GONE instead of leaving an empty line, so passing null as the
     * message shows only the details.
     */
    fun setMessage(message: String?, details: String?) {
        this.message.text = message
        this.message.visibility = if (message == null) View.GONE else View.VISIBLE

        this.details.text = details
        this.details.visibility = if (details == null) View.GONE else View.VISIBLE
    }

    /**
     * The attribute is resolved against the image's context theme. A missing resource or an
     * unsupported drawable lookup is logged, and the image keeps its previous drawable.
     */
    fun setImageFromAttribute(attribute: Int) {
        try {
            image.context.obtainStyledAttributes(intArrayOf(attribute)).let { typedArray ->
                try {
                    image.setImageDrawable(typedArray.getDrawable(0))
                } catch (e: UnsupportedOperationException) {
                    CommonUtils2.logErrorWithCause("Skip setting image from attributeId in NoResult panel.", e)
                } finally {
                    // Reached after any exception, whether or not it is caught inside.
                    typedArray.recycle()
                }
            }
        } catch (e: Resources.NotFoundException) {
            CommonUtils2.logErrorWithCause("Skip setting image from attributeId in NoResult panel.", e)
        }
    }
}
