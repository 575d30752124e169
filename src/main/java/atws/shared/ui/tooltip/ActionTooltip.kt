/*
 * A tooltip with a title, a message and one button, filled from TooltipData. isDismissable returns
 * false for this class. isDismissOnClick picks one of two modes. When it is true, the message is
 * hidden and the button runs onHide. When it is false, the message is shown and runs onHide when
 * tapped, and the button runs onShow. getHighlightRect widens the anchor's on-screen rectangle
 * toward the arrow.
 */
package atws.shared.ui.tooltip

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import atws.shared.ui.TooltipData
import atws.shared.util.BaseUIUtil
import control.AppType
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ViewIds

open class ActionTooltip (
    context : Context,
    toolTipData: TooltipData): Tooltip(
        context,
        LayoutIds.action_tooltip,
        null,
        BaseUIUtil.getThemeColor(context, ColorIds.tooltip_background),
        toolTipData.position,
        false,
        null,
        true,
        if (AppType.hsbc()) BaseUIUtil.getThemeColor(context, ColorIds.tooltip_custom_background) else null) {

    init {
        contentView.isClickable = true

        val title: TextView = contentView.findViewById(ViewIds.tooltip_title)
        title.text = toolTipData.title

        val message: TextView = contentView.findViewById(ViewIds.tooltip_message)
        message.text = toolTipData.message
        // The message's visibility and its click listener are both driven by the same flag, so a
        // hidden message never gets a listener.
        message.visibility = if (toolTipData.isDismissOnClick) View.GONE else View.VISIBLE
        if(!toolTipData.isDismissOnClick) {
            message.setOnClickListener {
                onDetailsClicked(toolTipData, it)
            }
        }

        val button: Button = contentView.findViewById(ViewIds.tooltip_button)
        button.text = toolTipData.buttonText
        // Exactly one listener is set on the button. Which of the two callbacks it runs depends on
        // the flag.
        if(toolTipData.isDismissOnClick) {
            button.setOnClickListener {
                onActionClicked(toolTipData, it)
            }
        }
        else {
            button.setOnClickListener {
                onDismissClicked(toolTipData, it)
            }
        }
    }

    override fun isDismissable() = false

    /**
     * Example: with BOTTOM gravity, an anchor whose visible top is at 200 and arrowSize 20, the
     * highlight top becomes 180.
     */
    override fun getHighlightRect(anchorView: View): Rect? {
        val highlightRect = Rect()
        anchorView.getGlobalVisibleRect(highlightRect)
        // Masking keeps only the vertical bits, so horizontal gravity has no effect. Any vertical
        // value other than TOP or BOTTOM leaves the rectangle unchanged.
        when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.BOTTOM -> {
                highlightRect.top -= arrowSize
            }
            Gravity.TOP -> {
                highlightRect.bottom += arrowSize
            }
        }
        return highlightRect
    }

    /**
     * All three handlers ignore the clicked view and only call the optional callbacks, which do
     * nothing when null.
     */
    companion object {

        private fun onDetailsClicked(tooltipData: TooltipData, v: View){
            tooltipData.onHide?.invoke()
        }

        private fun onActionClicked(tooltipData: TooltipData, v: View){
            tooltipData.onHide?.invoke()
        }

        private fun onDismissClicked(tooltipData: TooltipData, v: View) {
            tooltipData.onShow?.invoke()
        }
    }
}
