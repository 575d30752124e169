package atws.activity.orders.pendingOcaOrderList

import app.order.OrderRecord
import atws.activity.orders.pendingOcaOrderList.IPendingOcaOrderItem.ItemType

/**
 * One pending order of the OCA group. isFirst and isLast tell the row whether it opens or closes
 * the group's block of orders, so it can draw the group's edges.
 */
data class PendingOcaOrderListOrderItem(
    override val id: String,
    val orderRecord: OrderRecord,
    val isFirst: Boolean,
    val isLast: Boolean
) : IPendingOcaOrderItem {
    override fun getItemType(): ItemType = ItemType.OCA_ORDER

    /**
     * For example "BUY 100 AAPL LMT 150.00"; the order's own description when it has one.
     */
    fun getTitle(): String =
        orderRecord.orderDescriptionWithContractAndExchange
            ?: orderRecord.orderDescription
            ?: listOfNotNull(orderRecord.symbol, orderRecord.orderType, orderRecord.formattedLimitPrice).joinToString(" ")

    fun getStatus(): String? = orderRecord.status
}
