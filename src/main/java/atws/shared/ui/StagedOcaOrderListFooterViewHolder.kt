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

    /**
     * Both colors are resolved from the theme once, when the holder is created.
     */
    private val view_colorCyan: Int = BaseUIUtil.getThemeColor(view.context, ColorIds.colorCyan)
    private val view_colorOrange: Int = BaseUIUtil.getThemeColor(view.context, ColorIds.colorOrange)
    private val messageView: TextView = view.findViewById(ViewIds.staged_oca_footer_message)

    fun bind(params: StagedOcaOrderListFooterViewHolderBindParams) {
        // The template text is cyan and the inserted group-type names are orange.
        if (params.groupType.isCancelOnFill()) {
            val s2 = StringResources.getString(StringIds.oca_cancel_on_fill)
            val s1 = StringResources.formatString(StringIds.oca_footer_cancel_on_fill, s2)
            SpannableStringBuilder(s1).apply {
                // This assumes s2 ends the formatted text: lengths 40 and 12 give cyan over 0–28
                // and orange over 28–39, leaving out the final character.
                setSpan(ForegroundColorSpan(view_colorCyan), 0, s1.length - s2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(view_colorOrange), s1.length - s2.length, s1.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else {
            val s1 = StringResources.getString(StringIds.oca_reduce_on_fill)
            val s3 = StringResources.getString(
                if (params.groupType == OneCancelsAnotherGroupType.ReduceOnFillWBlock) StringIds.oca_with_block
                else StringIds.oca_without_block
            )
            val s2 = StringResources.formatString(StringIds.oca_footer_reduce_on_fill, s1, s3)
            SpannableStringBuilder(s2).apply {
                // indexOf finds the first s1; if s1 does not appear, the -1 end makes setSpan
                // throw.
                setSpan(ForegroundColorSpan(view_colorCyan), 0, s2.indexOf(s1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(view_colorOrange), s2.indexOf(s1), s2.indexOf(s1) + s1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // This assumes s3 ends the formatted text; the cyan span runs from after s1 up to
                // where s3 begins.
                setSpan(ForegroundColorSpan(view_colorCyan), s2.indexOf(s1) + s1.length, s2.length - s3.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The orange span stops one character before the end, like the cancel-on-fill
                // branch.
                setSpan(ForegroundColorSpan(view_colorOrange), s2.length - s3.length, s2.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }.let { spannable ->
            messageView.text = spannable
        }
    }

    data class StagedOcaOrderListFooterViewHolderBindParams(
        val groupType: OneCancelsAnotherGroupType
    )
}
