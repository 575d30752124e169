/*
 * Builds running reference ids and formats amounts with their currency for display.
 */
package atws.shared.util

import java.util.Date
import java.util.Locale
import utils.DateUtils2
import utils.NumberUtils

abstract class ReferenceIds {
    companion object {
        private var counter = 0

        fun newReferenceId(account: String): String {
            // The counter is per process and starts at 0, so account "U1" first gives
            // "<timestamp>-u1-1".
            return "${DateUtils2.formatTimestamp(Date())}-${account.lowercase(Locale.ENGLISH)}-${++counter}"
        }

        fun formatAmount(amount: Double?, currencyCode: String?) = when (currencyCode) {
            "USD" -> "$${NumberUtils.format(amount)}"
            else -> "${NumberUtils.format(amount)} $currencyCode"
        }
    }
}
