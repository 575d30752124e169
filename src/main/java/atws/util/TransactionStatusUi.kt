/*
 * Styles transaction status text by mapping a TransactionStatus to a bubble background drawable
 * and a theme color. bindStatus parses a raw status string and applies the text, background and
 * color to a TextView. For unknown strings it falls back to the neutral look and logs an error.
 */
package atws.util

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import atws.app.R
import atws.shared.transactionhistory.TransactionStatus
import atws.shared.util.BaseUIUtil
import utils.CommonUtils2

abstract class TransactionStatusUi {

    companion object {

        fun getBubbleBackground(status: TransactionStatus) =
                when (status) {
                    TransactionStatus.CONFIRMED, TransactionStatus.PROCESSED -> R.drawable.impact_bubble_positive
                    TransactionStatus.REJECTED -> R.drawable.impact_bubble_negative
                    else -> R.drawable.impact_bubble_neutral
                }

        fun colorSubstring(context: Context, fullString: String, coloredString: String, themeAttr: Int): Spannable = SpannableString(fullString).apply {
            // The span covers only the first occurrence of coloredString, so later repeats stay
            // uncolored.
            val start = fullString.indexOf(coloredString)
            setSpan(ForegroundColorSpan(BaseUIUtil.getThemeColor(context, themeAttr)), start, start + coloredString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        /**
         * CONFIRMED and PROCESSED share the positive color, which matches the positive bubble
         * getBubbleBackground chooses for them.
         */
        fun getStatusTextColor(context: Context, status: TransactionStatus): Int =
                when (status) {
                    TransactionStatus.CONFIRMED -> BaseUIUtil.getThemeColor(context, R.attr.impact_positive)
                    TransactionStatus.PROCESSED -> BaseUIUtil.getThemeColor(context, R.attr.impact_positive)
                    TransactionStatus.REJECTED -> BaseUIUtil.getThemeColor(context, R.attr.impact_negative)
                    else -> BaseUIUtil.getThemeColor(context, R.attr.impact_neutral)
                }

        fun bindStatus(statusView: TextView, statusString: String?) {
            // A null result marks a string that fromString does not recognize, and it selects the
            // fallback branch below.
            val status = TransactionStatus.fromString(statusString)
            if (status != null) {
                statusView.text = status.getDisplayName()
                val bubbleBg = getBubbleBackground(status)
                if (bubbleBg != 0) {
                    statusView.setBackgroundResource(bubbleBg)
                } else {
                    statusView.setBackgroundDrawable(null)
                }
                statusView.setTextColor(getStatusTextColor(statusView.context, status))
            } else {
                // Unknown status strings are still shown verbatim, with the same neutral bubble
                // and color that the else branches give to known but unmatched statuses.
                CommonUtils2.logError("TransactionStatus is unknown: $statusString")
                statusView.text = statusString
                statusView.setBackgroundResource(R.drawable.impact_bubble_neutral)
                statusView.setTextColor(BaseUIUtil.getThemeColor(statusView.context, R.attr.impact_neutral))
            }
        }
    }

}
