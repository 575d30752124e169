/*
 * Defines the footer row of the pending OCA order list, which carries its id and the OCA group
 * type.
 */
package atws.activity.orders.pendingOcaOrderList

import atws.activity.orders.pendingOcaOrderList.IPendingOcaOrderItem.ItemType

import atws.activity.orders.oca.OneCancelsAnotherGroupType

data class PendingOcaOrderListFooterItem(override val id: String, val groupType: OneCancelsAnotherGroupType) : IPendingOcaOrderItem {
    override fun getItemType(): ItemType = ItemType.FOOTER
}
