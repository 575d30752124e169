/*
 * Wires a tap handler on the arrow's container and rotates the arrow image, to 0 degrees when
 * collapsed or -180 when expanded, either animated or set at once. setVisible shows or hides the
 * whole view.
 */
package atws.shared.ui.component

import app.resources.ViewIds
import android.view.View
import android.widget.ImageView

class ExpandArrowViewHolder(val view: View, onTap: () -> Unit) {

    private val arrowImage: ImageView = view.findViewById(ViewIds.expandArrow)

    init {
        view.findViewById<View>(ViewIds.expandArrowContainer)
                .setOnClickListener { onTap.invoke() }
    }

    fun rotateArrow(isCollapsed: Boolean, animationEnabled: Boolean) {
        val value = if (isCollapsed) 0f else -180f

        if (animationEnabled) {
            arrowImage.animate()
                    .rotation(value)
        } else {
            arrowImage
                    .rotation = value
        }
    }

    fun setVisible(visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
