/*
 * Maintains the pending OCA order list view state in a StateFlow, fed by an OrderListManager
 * subscribed to the group in params. Each order callback is posted through BaseTwsPlatform.post,
 * where it either rebuilds recordsById or swaps one record. It then emits a list of the header
 * item, one item per non-main order and a footer holding the group type. An error sets only
 * listState to ERROR and keeps the current items. The state starts as an empty list in LOADING.
 */
package app.dialog

import amc.table.ListState
import app.order.OrderListManager
import app.order.OrderListRequestParams
import app.order.OrderRecord
import atws.activity.orders.oca.OneCancelsAnotherGroupType
import atws.activity.orders.pendingOcaOrderList.IPendingOcaOrderItem
import atws.activity.orders.pendingOcaOrderList.PendingOcaOrderListFooterItem
import atws.activity.orders.pendingOcaOrderList.PendingOcaOrderListHeaderItem
import atws.activity.orders.pendingOcaOrderList.PendingOcaOrderListOrderItem
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.app.BaseTwsPlatform
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class PendingOcaOrderListSubscription(key: BaseSubscription.SubscriptionKey, private val params: PendingOcaOrderListFragmentParams) : StateBoundSubscription(key),
    OrderListManager.OrderListListener {
    private val requestHelper = OrderListManager("pending_oca_order_list", this)
    /**
     * Footer item; stays null until an update arrives whose first record has a non-null
     * ocaGroupType.
     */
    private var ocaParams: PendingOcaOrderListFooterItem? = null

    //data structure for fast search assumes that records should be ordered properly
    private val recordsById = LinkedHashMap<Long, PendingOcaOrderListOrderItem>()
    /**
     * Header item with a random id, created once per subscription and always placed first in the
     * list.
     */
    private val sessionKey = PendingOcaOrderListHeaderItem(UUID.randomUUID().toString())
    private val viewStateFlow: MutableStateFlow<PendingOcaOrderListViewState> = MutableStateFlow(PendingOcaOrderListViewState(emptyList(), ListState.LOADING))
    val viewState: StateFlow<PendingOcaOrderListViewState> get() = viewStateFlow

    /**
     * The order is the header, then the orders in the map's insertion order, then the footer if it
     * is known.
     */
    private fun buildItemList(): List<IPendingOcaOrderItem> = arrayListOf<IPendingOcaOrderItem>().apply {
        add(sessionKey)
        addAll(recordsById.values)
        ocaParams?.let { add(it) }
    }

    override fun loggerName(): String = "PendingOcaOrderListSubscription"

    override fun onSubscribe() = requestHelper.subscribe(OrderListRequestParams.forOcaGroup(params.ocaGroupId, params.orderAccount))

    override fun onUnsubscribe() = requestHelper.unsubscribe()

    override fun onOrdersError(reason: String) {
        // As in onOrdersUpdated, the state is changed inside BaseTwsPlatform.post, not on the
        // calling thread.
        BaseTwsPlatform.post {
            viewStateFlow.value = viewStateFlow.value.copy(listState = ListState.ERROR)
        }
    }

    override fun onOrdersUpdated(
        newOrderIdToOrderRecordMap: Map<Long, OrderRecord>,
        updatedOrderId: Long?,
        changedTags: List<Int>?
    ) {
        BaseTwsPlatform.post {
            // A rebuild happens when the callback names no single updated order or when the entry
            // count differs from the stored count.
            if (updatedOrderId == null || newOrderIdToOrderRecordMap.size != recordsById.size) {
                recordsById.clear()
                var mainOrderIndex: Int? = null
                newOrderIdToOrderRecordMap.entries.forEachIndexed { index, (recordKey, orderRecord) ->
                    if (orderRecord.orderId == params.mainOrderId) {
                        mainOrderIndex = index
                    } else {
                        val previousItemIndex = index.dec()
                        // Once the main order has been seen, position is measured from the entry
                        // before it. For example, with 4 entries and the main order at index 0,
                        // index 1 gets isFirst (previous 0) and index 3 gets isLast (previous 2).
                        val isFirst = if (mainOrderIndex == null) index == 0 else previousItemIndex == 0
                        // Before the main order is seen, either of the last two positions counts
                        // as last, so a main order at the end still leaves its predecessor marked
                        // last.
                        val isLast = if (mainOrderIndex == null) index == newOrderIdToOrderRecordMap.entries.size.dec() ||
                            index == newOrderIdToOrderRecordMap.entries.size.dec().dec()
                        else previousItemIndex == newOrderIdToOrderRecordMap.entries.size.dec().dec()
                        recordsById.put(recordKey, PendingOcaOrderListOrderItem(orderRecord.orderId.toString(), orderRecord, isFirst, isLast))
                    }
                }
            } else {
                // An update of the main order alone changes nothing in the list
                if (updatedOrderId == params.mainOrderId) return@post
                // An equal count is taken to mean the same ids; either !! throws if the updated id
                // is absent from the new map or from recordsById.
                val orderRecord = newOrderIdToOrderRecordMap[updatedOrderId]!!
                val currentItem = recordsById[updatedOrderId]!!
                // Keeps the existing id and first/last flags and replaces only the record.
                recordsById.put(updatedOrderId, PendingOcaOrderListOrderItem(currentItem.id, orderRecord, currentItem.isFirst, currentItem.isLast))
            }
            // The group type comes from the first record only. The footer is built once with a
            // random id, then copied when the type changes, so its id stays the same.
            newOrderIdToOrderRecordMap.values.firstOrNull()?.ocaGroupType?.let { groupCodeName ->
                val groupType: OneCancelsAnotherGroupType = OneCancelsAnotherGroupType.getByCodeName(groupCodeName)
                if (ocaParams == null) {
                    ocaParams = PendingOcaOrderListFooterItem(UUID.randomUUID().toString(), groupType)
                } else if (ocaParams!!.groupType != groupType) {
                    ocaParams = ocaParams!!.copy(groupType = groupType)
                }
            }
            // EMPTY means no orders other than the main order remain; the header and any footer
            // are still emitted.
            viewStateFlow.value = viewStateFlow.value.copy(
                itemList = buildItemList(),
                listState = if (recordsById.isEmpty()) ListState.EMPTY else ListState.LOADED
            )
        }
    }
}
