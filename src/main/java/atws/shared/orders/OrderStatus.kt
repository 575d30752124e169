package atws.shared.orders

import atws.app.R
import resources.StringResources

/**
 * The states of an order as the server reports them (the id is the server's text). Done orders
 * are filled, cancelled or inactive; only working orders may be cancelled.
 */
enum class OrderStatus(val id: String) {
    PENDING_SUBMIT("PendingSubmit"),
    PENDING_CANCEL("PendingCancel"),
    PRE_SUBMITTED("PreSubmitted"),
    SUBMITTED("Submitted"),
    API_PENDING("ApiPending"),
    API_CANCELLED("ApiCancelled"),
    CANCELLED("Cancelled"),
    FILLED("Filled"),
    INACTIVE("Inactive"),
    REJECTED("Rejected"),
    UNKNOWN("Unknown");

    /** The status as the user reads it. */
    val displayName: String
        get() = StringResources.getString(
            when (this) {
                PENDING_SUBMIT -> R.string.order_status_pending_submit
                PENDING_CANCEL -> R.string.order_status_pending_cancel
                PRE_SUBMITTED -> R.string.order_status_pre_submitted
                SUBMITTED -> R.string.order_status_submitted
                API_PENDING -> R.string.order_status_api_pending
                API_CANCELLED -> R.string.order_status_api_cancelled
                CANCELLED -> R.string.CANCELED
                FILLED -> R.string.FILLED_
                INACTIVE -> R.string.order_status_inactive
                REJECTED -> R.string.order_status_rejected
                UNKNOWN -> R.string.UNKNOWN
            }
        )

    /** The icon of the status in the HSBC order screens: done, ended or still working. */
    val hsbcIconResId: Int
        get() = when (this) {
            FILLED -> R.drawable.ic_check_circle
            CANCELLED, API_CANCELLED, REJECTED, INACTIVE -> R.drawable.ic_cancel
            else -> R.drawable.ic_orders_pending_cropped
        }

    companion object {
        /** The status of this id (any case; "Canceled" is read as cancelled); UNKNOWN for others. */
        @JvmStatic
        fun fromCode(code: String?): OrderStatus {
            if (code.isNullOrBlank()) return UNKNOWN
            val c = code.trim()
            if (c.equals("Canceled", ignoreCase = true)) return CANCELLED
            return entries.firstOrNull { it.id.equals(c, ignoreCase = true) } ?: UNKNOWN
        }

        @JvmStatic
        fun getById(id: String?): OrderStatus = fromCode(id)

        @JvmStatic
        fun fromString(id: String?): OrderStatus = fromCode(id)

        @JvmStatic
        fun orderFilled(status: String?): Boolean = fromCode(status) == FILLED

        @JvmStatic
        fun isCancelled(status: String?): Boolean = fromCode(status).let { it == CANCELLED || it == API_CANCELLED }

        @JvmStatic
        fun isInactive(status: String?): Boolean = fromCode(status) == INACTIVE

        @JvmStatic
        fun isFailed(status: String?): Boolean = fromCode(status).let { it == REJECTED || it == INACTIVE }

        /** Filled, or gone without a fill (cancelled, inactive, rejected). */
        @JvmStatic
        fun orderDone(status: String?): Boolean = fromCode(status).let {
            it == FILLED || it == CANCELLED || it == API_CANCELLED || it == INACTIVE || it == REJECTED
        }

        @JvmStatic
        fun doneOrCancelled(status: String?): Boolean = orderDone(status) || fromCode(status) == PENDING_CANCEL

        @JvmStatic
        fun isCompleted(status: String?): Boolean = orderDone(status)

        @JvmStatic
        fun isDeleted(status: String?): Boolean = isCancelled(status)

        @JvmStatic
        fun isPending(status: String?): Boolean = fromCode(status).let { it == PENDING_SUBMIT || it == PENDING_CANCEL || it == API_PENDING }

        @JvmStatic
        fun isPreSubmitted(status: String?): Boolean = fromCode(status) == PRE_SUBMITTED

        /** A working order: submitted or waiting to be. */
        @JvmStatic
        fun isActive(status: String?): Boolean = fromCode(status).let {
            it == SUBMITTED || it == PRE_SUBMITTED || it == PENDING_SUBMIT || it == API_PENDING
        }

        /** Working orders may be cancelled; done ones and those being cancelled may not. */
        @JvmStatic
        fun cancellationAllowed(status: String?): Boolean = !doneOrCancelled(status)

        @JvmStatic
        fun isCancellable(status: String?): Boolean = cancellationAllowed(status)
    }
}
