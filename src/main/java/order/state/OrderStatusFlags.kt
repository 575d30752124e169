/*
 * Records the save and view outcomes of an order in a FlagSet whose values are distinct powers of
 * two. Because each value is its own bit, the flags can be OR-ed into one int and also printed as
 * readable names.
 */
package order.state

import app.impact.icons.FlagSet

class OrderStatusFlags : FlagSet() {

    companion object {
        /**
         * Each value is its own bit; for example, SAVE_INVOKED with VIEW_ATTEMPT combines to 1 or
         * 8, which is 9.
         */
        private const val SAVE_INVOKED = 1
        private const val SAVE_FAILED = 2
        private const val SAVE_FAILED_TIMEOUT = 4
        private const val VIEW_ATTEMPT = 8
        private const val VIEW_FAILED = 16
        private const val VIEW_GENERATED_ATTEMPT = 32
        private const val VIEW_GENERATED_FAILED = 64
    }

    // A zero flag resets the combined value
    fun combinedFlags() = flags().fold(0, { acc: Int, flag: Int? ->
        if (flag == 0) 0 else acc.or(flag!!)
    })

    fun markSaveInvoked() = addFlag(SAVE_INVOKED)
    fun markSaveFailed() = addFlag(SAVE_FAILED)
    fun markSaveTimeoutFailed() = addFlag(SAVE_FAILED_TIMEOUT)
    fun markViewAttempt() = addFlag(VIEW_ATTEMPT)
    fun markViewFailed() = addFlag(VIEW_FAILED)

    /** The view was shown after all: an earlier view failure no longer stands. */
    fun markViewSucceeded() {
        // Only the failure mark is removed; a VIEW_ATTEMPT already recorded stays.
        flags().remove(VIEW_FAILED)
    }

    /**
     * Joins the names in the set's iteration order, separated by "|"; for example, SAVE_INVOKED
     * then SAVE_FAILED prints "save invoked|save failed".
     */
    override fun toString(): String {
        val builder = StringBuilder()
        flags().forEach { flag ->
            if (builder.isNotEmpty()) builder.append("|")
            when (flag) {
                SAVE_INVOKED -> builder.append("save invoked")
                SAVE_FAILED -> builder.append("save failed")
                SAVE_FAILED_TIMEOUT -> builder.append("save fail by timeout")
                VIEW_ATTEMPT -> builder.append("view attempt")
                VIEW_FAILED -> builder.append("view failed")
                VIEW_GENERATED_ATTEMPT -> builder.append("view gen. attempt")
                VIEW_GENERATED_FAILED -> builder.append("view gen. failed")
            }
        }
        return builder.toString()
    }
}
