/*
 * Fills optional position and side text views from a PositionDataHolder. A null holder leaves both
 * views unchanged, and a view missing from the layout is skipped.
 */
package app.impact

import resources.StringResources
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.util.BaseUIUtil
import orders.PositionDataHolder

class PositionSideViews(contentView: View) {
    val positionView: TextView? = contentView.findViewById(R.id.tvPosition)
    val sideView: TextView? = contentView.findViewById(R.id.tvSide)

    fun bind(positionHolder: PositionDataHolder?) {
        if (positionHolder == null) {
            return
        }

        val quantityView = positionView
        if (quantityView != null) {
            // With no account the position is shown as "0" inside the IMPACT_OPTIONS_POSITION
            // text.
            val positionValue = positionHolder.account?.let { BaseUIUtil.formatPosition(it) } ?: "0"
            quantityView.text =
                StringResources.getFormattedString(R.string.IMPACT_OPTIONS_POSITION, positionValue)
        }

        // With no event side the side view keeps its earlier text and color, even though the
        // position has already been updated.
        val side = positionHolder.eventSide ?: return
        val textView = sideView ?: return

        textView.text = StringResources.getString(side.displayName)
        textView.setTextColor(side.color(textView.context))
    }

}
