package atws.shared.transactionhistory

import atws.app.R
import resources.StringResources

/**
 * The state of a money transaction (a deposit, withdrawal or transfer) as the server reports it.
 * The icon colour is the theme attribute its status is drawn with.
 */
enum class TransactionStatus(val code: String, private val nameRes: Int, val iconColor: Int) {
    PENDING("Pending", R.string.transaction_pending, R.attr.impact_neutral),
    CONFIRMED("Confirmed", R.string.transaction_confirmed, R.attr.impact_positive),
    PROCESSED("Processed", R.string.transaction_processed, R.attr.impact_positive),
    REJECTED("Rejected", R.string.transaction_rejected, R.attr.impact_negative),
    CANCELLED("Cancelled", R.string.CANCELED, R.attr.impact_neutral);

    fun getDisplayName(): String = StringResources.getString(nameRes)

    companion object {
        /** The status of this code (any case, first letter or whole word); null when unknown. */
        @JvmStatic
        fun fromCode(code: String?): TransactionStatus? {
            if (code.isNullOrBlank()) return null
            val c = code.trim()
            return entries.firstOrNull { it.code.equals(c, ignoreCase = true) || it.name.equals(c, ignoreCase = true) }
                ?: if (c.length == 1) entries.firstOrNull { it.code.startsWith(c, ignoreCase = true) } else null
        }

        @JvmStatic
        fun fromString(text: String?): TransactionStatus? = fromCode(text)
    }
}
