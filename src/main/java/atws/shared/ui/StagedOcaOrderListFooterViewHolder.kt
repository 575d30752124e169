/*
 * Fills the staged OCA order-list footer with a two-color message built from string resources
 * according to the group type. Cancel-on-fill groups get one formatted sentence with the group
 * name in orange after cyan text. Every other type gets a reduce-on-fill sentence that alternates
 * cyan and orange across the group name and a with-block or without-block phrase. The theme colors
 * are read once, from the view's context, when the holder is created.
 */
package atws.shared.ui

import resources.StringResources
import app.resources.ColorIds
import app.resources.StringIds
import app.resources.ViewIds
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import atws.activity.orders.oca.OneCancelsAnotherGroupType
import atws.shared.util.BaseUIUtil

class StagedOcaOrderListFooterViewHolder(val view: View) {

    private val view_colorCyan: Int = BaseUIUtil.getThemeColor(view.context, ColorIds.colorCyan)
    private val view_colorOrange: Int = BaseUIUtil.getThemeColor(view.context, ColorIds.colorOrange)
    private val messageView: TextView = view.findViewById(ViewIds.staged_oca_footer_message)

    fun bind(params: StagedOcaOrderListFooterViewHolderBindParams) {
        if (params.groupType.isCancelOnFill()) {
            val groupTypeName = StringResources.getString(StringIds.oca_cancel_on_fill)
            val message = StringResources.formatString(StringIds.oca_footer_cancel_on_fill, groupTypeName)
            SpannableStringBuilder(message).apply {
                // This assumes groupTypeName ends the formatted text: lengths 40 and 12 give cyan over 0–28
                // and orange over 28–39, leaving out the final character.
                setSpan(ForegroundColorSpan(view_colorCyan), 0, message.length - groupTypeName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(view_colorOrange), message.length - groupTypeName.length, message.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else {
            // Only ReduceOnFillWBlock gets the with-block phrase; every other non-cancel-on-fill
            // type gets the without-block one.
            val groupTypeName = StringResources.getString(StringIds.oca_reduce_on_fill)
            val blockName = StringResources.getString(
                if (params.groupType == OneCancelsAnotherGroupType.ReduceOnFillWBlock) StringIds.oca_with_block
                else StringIds.oca_without_block
            )
            val message = StringResources.formatString(StringIds.oca_footer_reduce_on_fill, groupTypeName, blockName)
            SpannableStringBuilder(message).apply {
                // indexOf finds the first groupTypeName; if groupTypeName does not appear, the -1 end makes setSpan
                // throw.
                setSpan(ForegroundColorSpan(view_colorCyan), 0, message.indexOf(groupTypeName), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Example: a message 50 long with groupTypeName 6 long found at index 10 and
                // blockName 8 long gives cyan 0–10, orange 10–16, cyan 16–42 and orange 42–49.
                setSpan(ForegroundColorSpan(view_colorOrange), message.indexOf(groupTypeName), message.indexOf(groupTypeName) + groupTypeName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // This assumes blockName ends the formatted text; the cyan span runs from after groupTypeName up to
                // where blockName begins.
                setSpan(ForegroundColorSpan(view_colorCyan), message.indexOf(groupTypeName) + groupTypeName.length, message.length - blockName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(view_colorOrange), message.length - blockName.length, message.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }.let { spannable ->
            messageView.text = spannable
        }
    }

    /**
     * bind reads nothing from these params except groupType.
     */
    data class StagedOcaOrderListFooterViewHolderBindParams(
        val groupType: OneCancelsAnotherGroupType
    )
}
