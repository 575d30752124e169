package app.dialog

import amc.table.ListState
import atws.activity.orders.pendingOcaOrderList.IPendingOcaOrderItem

/**
 * State for Pending OCA Order List screen
 */
data class PendingOcaOrderListViewState(val itemList: List<IPendingOcaOrderItem>, val listState: ListState)
