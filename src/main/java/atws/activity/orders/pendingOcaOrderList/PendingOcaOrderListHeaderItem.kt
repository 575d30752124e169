/*
 * Defines the header row of the pending OCA order list, identified only by its id.
 */
package atws.activity.orders.pendingOcaOrderList

import atws.activity.orders.pendingOcaOrderList.IPendingOcaOrderItem.ItemType

data class PendingOcaOrderListHeaderItem(override val id: String) : IPendingOcaOrderItem {
    override fun getItemType(): ItemType = ItemType.HEADER
}
