/*
 * A base for order-entry tooltips that passes fixed settings to Tooltip and takes the arrow offset
 * from dimension resources. getHighlightRect starts from the anchor's visible screen area and
 * stretches it by that offset on the side chosen by the vertical gravity. Subclasses supply only
 * the layout, fill colour, gravity and anchor type.
 */
package atws.shared.activity.orders

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import app.resources.DimenRes
import atws.shared.ui.tooltip.Tooltip
import atws.shared.ui.tooltip.TooltipType
import resources.StringResources

abstract class OrderEntryTooltip(
    context: Context,
    layoutId: Int,
    fillColor: Int,
    gravity: Int,
    anchorType: TooltipType?,
) : Tooltip(
    context,
    layoutId,
    null,
    fillColor,
    gravity,
    false,
    anchorType,
    true,
    null,
) {

    /**
     * Read once when the tooltip is created and reused for both the arrow and the highlight.
     */
    private val arrowOffset = StringResources.getDimension(DimenRes.tooltipArrowOffset)

    override fun getArrowOffset(): Int =
        arrowOffset

    override fun getHighlightRect(anchor: View): Rect? {

        val rect = Rect()
        anchor.getGlobalVisibleRect(rect)

        // getAbsoluteGravity resolves START and END against the content view's layout direction,
        // and the mask keeps only the vertical part. Gravity with neither TOP nor BOTTOM leaves
        // the rect unchanged.
        val verticalGravity =
            Gravity.getAbsoluteGravity(gravity, contentView.layoutDirection) and Gravity.VERTICAL_GRAVITY_MASK

        // extend the anchor area by the arrow offset on the side the tooltip is shown
        when (verticalGravity) {
            Gravity.TOP -> {
                // For example, with an anchor from 100 to 200 and an offset of 12, TOP gives a
                // rect from 100 to 212.
                rect.bottom += arrowOffset
            }

            Gravity.BOTTOM -> {
                // For the same anchor and offset, BOTTOM gives a rect from 88 to 200.
                rect.top -= arrowOffset
            }
        }

        return rect
    }
}
