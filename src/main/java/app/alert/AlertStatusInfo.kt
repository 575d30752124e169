/*
 * Turns alert data or an alert order into an AlertStatus and pairs that status with a localized
 * label and a color resource. fromData and fromOrder each pick a status from flags, then hand it
 * to forStatus, which holds the one table of text and color per status. Either factory may return
 * null when it cannot choose a status.
 */
package app.alert

import alerts.AlertStatus
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import app.resources.ResourceIds
import app.resources.StringIds
import atws.shared.orders.OrderStatus
import resources.StringResources

class AlertStatusInfo(
        val status: AlertStatus,
        val displayText: String,
        @ColorRes val color: Int
) {

    companion object AlertStatusInfoFactory {
        @JvmStatic
        fun fromData(iData: AlertInfo): AlertStatusInfo? {
            val orderStatus = OrderStatus.fromString(iData.orderStatus)

            // A cancelled or pending-cancel order outranks every trigger and activity flag. These
            // two branches apply only when an order status string is present.
            val status = when {
                iData.orderStatus != null && orderStatus == OrderStatus.CANCELLED -> AlertStatus.CANCELLED
                iData.orderStatus != null && orderStatus == OrderStatus.PENDING_CANCEL -> AlertStatus.CANCELLED
                else -> {
                    // A null isRepeatable counts as false. Example: triggered with isRepeatable
                    // null gives TRIGGERED.
                    val isRepeatable = iData.isRepeatable == true
                    if (iData.isTriggered) {
                        // A triggered repeatable alert reports REPEATABLE, so it never shows
                        // TRIGGERED.
                        if (isRepeatable) AlertStatus.REPEATABLE
                        else AlertStatus.TRIGGERED
                    } else {
                        when (iData.isActive) {
                            true -> if (isRepeatable) AlertStatus.REPEATABLE else AlertStatus.ACTIVE
                            false -> AlertStatus.INACTIVE
                            // An alert that is neither triggered nor known to be active or
                            // inactive gets no status, so fromData returns null.
                            null -> null
                        }
                    }
                }
            }
            return status?.let { forStatus(it) }
        }

        /**
         * Returns null only for a null order.
         */
        fun fromOrder(alertOrder: AlertOrder?): AlertStatusInfo? {
            return alertOrder?.let { order ->
                forStatus(when {
                    // Take-profit is checked before stop-loss, so an order flagged as both follows
                    // the take-profit branch. A hidden order is REPEATABLE in either branch, and
                    // an order with neither flag is INACTIVE.
                    order.isTakeProfit == true -> {
                        if (order.isHidden == true) AlertStatus.REPEATABLE
                        else AlertStatus.TRIGGERED
                    }
                    order.isStopLoss == true -> {
                        if (order.isHidden == true) AlertStatus.REPEATABLE
                        else AlertStatus.ACTIVE
                    }
                    else -> AlertStatus.INACTIVE
                })
            }
        }

        fun forStatus(status: AlertStatus): AlertStatusInfo {
            fun fromRes(@StringRes strId: Int, @ColorRes colorId: Int): AlertStatusInfo {
                // Text is looked up through StringResources on every call, not cached.
                return AlertStatusInfo(status, StringResources.getString(strId), colorId)
            }

            return when(status) {
                AlertStatus.ACTIVE -> fromRes(StringIds.alertStatusActive, ResourceIds.alertStatusActiveColor)
                AlertStatus.INACTIVE -> fromRes(StringIds.alertStatusInactive, ResourceIds.alertStatusInactiveColor)
                AlertStatus.TRIGGERED -> fromRes(StringIds.alertStatusTriggered, ResourceIds.alertStatusTriggeredColor)
                // REPEATABLE has its own text but reuses the active color; CANCELLED and
                // PENDING_CANCEL share both text and color.
                AlertStatus.REPEATABLE -> fromRes(StringIds.alertStatusRepeatable, ResourceIds.alertStatusActiveColor)
                AlertStatus.CANCELLED, AlertStatus.PENDING_CANCEL -> fromRes(StringIds.alertStatusCancelled, ResourceIds.alertStatusCancelledColor)
            }
        }
    }
}
