/*
 * Turns the user's show-cancelled and show-filled settings into a filter of order status codes to
 * keep. Each constant builds a new FlagSet from the pending statuses plus whichever of filled or
 * cancelled is still shown.
 */
package orders

import atws.shared.persistent.UserPersistentStorage
import app.impact.icons.FlagSet

enum class LiveOrderStatusFilterFlagType(val id: String) {
    /**
     * Keeps cancelled orders visible and hides only filled ones.
     */
    EXCLUDE_FILLED("EXCLUDE_FILLED") {
        override fun flagsHolder(): FlagSet {
            return FlagSet(*FLAGS_FOR_PENDING_ORDERS, FLAG_CANCELLED)
        }
    },
    EXCLUDE_CANCELLED("EXCLUDE_CANCELLED") {
        override fun flagsHolder(): FlagSet {
            return FlagSet(*FLAGS_FOR_PENDING_ORDERS, FLAG_FILLED)
        }
    },
    EXCLUDE_CANCELLED_AND_FILLED("EXCLUDE_CANCELLED_AND_FILLED") {
        override fun flagsHolder(): FlagSet {
            return FlagSet(*FLAGS_FOR_PENDING_ORDERS)
        }
    };

    abstract fun flagsHolder(): FlagSet

    companion object {
        // order status flags
        private const val FLAG_UNKNOWN = 0
        private const val FLAG_INACTIVE = 1
        private const val FLAG_PENDING_SUBMIT = 2
        private const val FLAG_PRE_SUBMITTED = 3
        private const val FLAG_SUBMITTED = 4
        private const val FLAG_FILLED = 5
        private const val FLAG_PENDING_CANCEL = 6
        private const val FLAG_CANCELLED = 7
        private const val FLAG_WARN_STATE = 8

        /**
         * Every status code except filled and cancelled.
         */
        private val FLAGS_FOR_PENDING_ORDERS = arrayOf(
                FLAG_UNKNOWN,
                FLAG_INACTIVE,
                FLAG_PENDING_SUBMIT,
                FLAG_PRE_SUBMITTED,
                FLAG_SUBMITTED,
                FLAG_PENDING_CANCEL,
                FLAG_WARN_STATE
        )

        /**
         * Null when settings are unavailable or both kinds are shown, meaning no filtering.
         * Example: cancelled hidden and filled shown gives EXCLUDE_CANCELLED, whose set adds
         * FLAG_FILLED to the pending statuses.
         */
        @JvmStatic
        val bySharedPref: LiveOrderStatusFilterFlagType?
            get() = UserPersistentStorage.settings()?.let {
                val showCancelled = it.showCancelledOrders()
                val showFilled = it.showFilledOrders()
                when {
                    !showCancelled && !showFilled -> EXCLUDE_CANCELLED_AND_FILLED
                    !showCancelled -> EXCLUDE_CANCELLED
                    !showFilled -> EXCLUDE_FILLED
                    else -> null
                }
            }
    }
}
