/*
 * Turns a quote record's change and last price into display text. The status text falls back to
 * the signed change, and the last price is styled by the record's price rule and pip count.
 */
package atws.activity.tradelaunchpad

import android.content.Context
import app.logging.StringUtils
import app.resources.StringIds
import atws.shared.util.BaseUIUtil
import control.Record

internal object TradeLaunchpadFormatter {

    @JvmStatic
    fun formatSignedChange(record: Record): String? {
        val change = record.change()
        return if (StringUtils.isNotEmpty(change)) {
            // A change that already carries a sign is kept as it is; otherwise "+" is put in
            // front, so "1.25" becomes "+1.25" and "-0.4" stays "-0.4".
            when (change.startsWith("-") || change.startsWith("+")) {
                true -> change
                else -> "+$change"
            }
        } else {
            // An empty change is returned unchanged, with no sign added.
            change
        }
    }

    @JvmStatic
    fun formatStatusText(record: Record, context: Context, includeHaltedCode: Boolean): String? {
        // The halted text replaces the change only when includeHaltedCode is set and the show mode
        // is 5.
        return if (includeHaltedCode && 5 == BaseUIUtil.getMktDataShowModeForRecord(record, record.exchange(), false)) {
            context.getString(StringIds.HALTED)
        } else {
            formatSignedChange(record)
        }
    }

    @JvmStatic
    fun formatLastPrice(record: Record): CharSequence {
        // With no last price the result is empty text rather than null.
        return record.lastPrice()?.let { priceText ->
            val span = BaseUIUtil.getLabelSpan(record.getPriceRule(), priceText)
            BaseUIUtil.formatPipsSpan(span, record.getPipsCount())
        } ?: ""
    }
}
