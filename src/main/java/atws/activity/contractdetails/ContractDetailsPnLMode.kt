/*
 * Two P&L display modes that flip via inverse(). persistValue() gives the stored flag, which is
 * true only for RELATIVE. Only ABSOLUTE reformats text as currency; RELATIVE returns it unchanged.
 */
package atws.activity.contractdetails

import atws.shared.persistent.UserPersistentStorage
import utils.OrderUiUtils

enum class ContractDetailsPnLMode {

    RELATIVE {
        override fun persistValue(): Boolean {
            return true
        }

        override fun inverse() = ABSOLUTE
    },
    ABSOLUTE {
        override fun formatText(key: String?, textToFormat: String): String {
            return OrderUiUtils.formatCurrencyText(key, textToFormat, true).toString()
        }

        override fun persistValue(): Boolean {
            return false
        }

        override fun inverse() = RELATIVE
    };

    companion object {
        fun defaultMode(): ContractDetailsPnLMode {
            // Falls back to ABSOLUTE when there is no current storage or the relative flag is not
            // true.
            return if (UserPersistentStorage.current()?.isRelativePnl() == true)
                RELATIVE
            else
                ABSOLUTE
        }
    }

    open fun formatText(key: String?, textToFormat: String): String {
        return textToFormat
    }

    abstract fun inverse(): ContractDetailsPnLMode
    abstract fun persistValue(): Boolean
}
