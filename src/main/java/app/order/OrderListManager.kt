/*
 * Keeps a live map of orders, keyed by order id, for one order-list subscription and reports each
 * change to an OrderListListener. subscribe sends the request with snapshotCallback, whose replies
 * are queued on Control's accountDataListener. A matched message rebuilds the map, and a
 * single-item message updates it in place. unsubscribe sends an unsubscribe request, and its reply
 * or error resets the command and clears the map. The subscribed flag pairs these two calls, and
 * pendingParams carries the order action from subscribe to unsubscribe.
 */
package app.order

import app.contracts.ComboContract
import app.fix.FixMessage
import app.xml.tags.AlertFieldIds
import conid.ConIdUtils
import control.Control
import orders.ItemCollector
import orders.JaltaVioCallback
import orders.OrdersCommand
import orders.OrdersCommandLight
import utils.PrefixedLogger2

class OrderListManager(
        conId: String?,
        private val listener: OrderListListener
) {

    /**
     * Appends OrdersCommandLight.nextId() to conId as text. A null conId leaves this null, which
     * makes createSubscription choose OrdersCommand. The value is also passed as the extra
     * argument of every request.
     */
    private val accountId: String? = conId?.plus(OrdersCommandLight.nextId())
    private val logger = PrefixedLogger2("OrderListManager")

    /**
     * Null until the first matched snapshot, and null again after an unsubscribe completes. While
     * it is null, single-item updates are skipped.
     */
    private var orderDataById: MutableMap<Long, OrderRecord>? = null
    /**
     * Id of the request in flight; it is cancelled before any new request replaces it.
     */
    private var requestId: String? = null
    private var subscribed = false
    private var pendingParams: OrderListRequestParams? = null

    private val snapshotCallback = object : JaltaVioCallback {
        private fun processOrders(message: ItemCollector) {
            var orderIdForUpdatedOrder: Long? = null
            val divergingTags: List<Int>?
            var map = orderDataById
            // A matched message is a full snapshot, so a fresh map is built. An order id that
            // repeats within the snapshot is applied as an update to the earlier record rather
            // than replacing it.
            if (message.isMatched) {
                map = mutableMapOf()
                message.items.forEach { b ->
                    val newOrderRecord = OrderRecord.decode(b)
                    if (map.containsKey(newOrderRecord.orderId)) {
                        applyOrderUpdate(b, map)
                    } else {
                        map[newOrderRecord.orderId] = newOrderRecord
                    }
                }
                // Contracts are checked for every order in the snapshot, not only the changed
                // ones.
                notifyOrderUpdates(map.values.toList())
                divergingTags = null
            } else if (message.items.size == 1) {
                divergingTags = if (map != null) {
                    val b = message.items[0]
                    orderIdForUpdatedOrder = AlertFieldIds.ORDER_ID.extract(b)!!.toLong()
                    applyOrderUpdate(b, map)
                } else {
                    logger.warning("Orders update skipped, snapshot is not received yet")
                    null
                }
            } else {
                divergingTags = null
            }
            orderDataById = map
            if (map != null) {
                // The listener receives the manager's own mutable map, so later in-place updates
                // change what it holds.
                listener.onOrdersUpdated(map, orderIdForUpdatedOrder, divergingTags)
            }
        }

        // Errors go straight to the listener, not through the accountDataListener queue.
        override fun onError(reason: String) {
            logger.error("Failed to get orders. Reason: $reason")
            listener.onOrdersError(reason)
        }

        override fun onOrders(message: ItemCollector) {
            // When accountDataListener is null, the message is dropped without being processed.
            Control.getInstance().accountDataListener?.enqueue {
                processOrders(message)
            }
        }
    }

    private val unsubscribeCallback = object : JaltaVioCallback {
        // Runs on the unsubscribe request's reply or error. It cancels that request, registers a
        // callback-less command from createSubscription, and clears orders through the same queue
        // used for snapshot processing.
        private fun resetSubscription() {
            val control = Control.getInstance()
            control.cancelRequest(requestId)
            requestId = null
            control.registerOrdersCommand(createSubscription(null))
            Control.getInstance().accountDataListener?.enqueue {
                clearOrders()
            }
        }

        private fun clearOrders() {
            // With the map dropped, later single-item updates wait for a new matched snapshot;
            // meanwhile the listener sees an empty map.
            orderDataById = null
            listener.onOrdersUpdated(emptyMap(), null, null)
        }

        override fun onError(reason: String) {
            resetSubscription()
        }

        override fun onOrders(message: ItemCollector) {
            resetSubscription()
        }
    }

    private fun notifyOrderUpdates(orders: List<OrderRecord>) {
        orders.forEach { o ->
            if (((o.widePriceAttributesMask ?: 0L) and 1L) != 0L || orderSnapshotFlag) {
                val parseConId = ComboContract.parseConId(o.conIdEx)
                if (!ConIdUtils.isNullOrEmpty(parseConId)) {
                    Control.getInstance().haltContract(parseConId, o.symbol)
                }
            }
        }
    }

    private fun createSubscription(callback: JaltaVioCallback?): OrdersCommandLight {
        // OrdersCommand is returned through the OrdersCommandLight type.
        return when (accountId) {
            null -> OrdersCommand(callback)
            else -> OrdersCommandLight(callback, accountId)
        }
    }

    // True when the field list has a single entry or exactly one non-null entry; such an update removes the order
    private fun isSingleOrder(b: FixMessage): Boolean {
        // Examples: [x] gives true, [null, x] gives true, [x, y] gives false, and an empty list
        // gives false.
        return when {
            b.fields.size == 1 -> true
            b.fields.filterNotNull().count() > 1 -> false
            else -> b.fields.filterNotNull().count() == 1
        }
    }

    /**
     * Returns the changed tags from OrderRecord.update. It returns null when the order is removed
     * or was not in the map.
     */
    private fun applyOrderUpdate(b: FixMessage, map: MutableMap<Long, OrderRecord>): List<Int>? {
        val orderIdForChangedOrder = AlertFieldIds.ORDER_ID.extract(b)!!.toLong()
        val orderForChange = map[orderIdForChangedOrder]
        // An unknown order is only logged here; it is still removed or inserted below.
        if (orderForChange == null) {
            logger.warning("Update sent for order data that is not in orderIdToOrderDataMap.")
        }

        return if (isSingleOrder(b)) {
            // Removing an id that is not in the map has no effect.
            map.remove(orderIdForChangedOrder)
            null
        } else {
            val diverging: List<Int>?
            if (orderForChange != null) {
                val r: OrderRecord.UpdateResult = orderForChange.update(b)
                map[orderIdForChangedOrder] = r.newOrderRecord
                diverging = r.changedTags
            } else {
                diverging = null
                // An unknown order is decoded whole and stored under its decoded id.
                val newOrderRecord = OrderRecord.decode(b)
                map[newOrderRecord.orderId] = newOrderRecord
            }

            // Only the touched order's contract is checked. listOfNotNull skips the check when
            // nothing is stored under the extracted id.
            notifyOrderUpdates(listOfNotNull(map[orderIdForChangedOrder]))

            diverging
        }
    }

    /**
     * Does nothing while already subscribed. Otherwise it cancels any earlier request, such as a
     * pending unsubscribe, before sending.
     */
    fun subscribe(orderListRequestParams: OrderListRequestParams) {
        if (subscribed) {
            return
        }
        subscribed = true
        val control = Control.getInstance()
        control.cancelRequest(requestId)
        requestId = control.sendMessage(orderListRequestParams.createRequest(accountId), createSubscription(snapshotCallback))
        // Kept so unsubscribe can reuse orderInfoOrderAction. The subscribed flag ensures it is
        // set whenever unsubscribe reads it.
        pendingParams = orderListRequestParams
    }

    fun unsubscribe() {
        if (!subscribed) return
        subscribed = false
        val control = Control.getInstance()
        control.cancelRequest(requestId)
        // The unsubscribe request becomes the tracked request, so resetSubscription can cancel it
        // once its reply or error arrives.
        requestId = control.sendMessage(OrderListRequestParams.forUnsubscribeAction(pendingParams!!.orderInfoOrderAction).createRequest(accountId), createSubscription(unsubscribeCallback))
        pendingParams = null
    }

    interface OrderListListener {
        /**
         * changedOrderId and changedTags are set only for single-item updates. changedTags stays
         * null for removals and for newly inserted orders.
         */
        fun onOrdersUpdated(orders: Map<Long, OrderRecord>, changedOrderId: Long?, changedTags: List<Int>?)
        fun onOrdersError(reason: String)
    }

    companion object {
        /**
         * Shared by every instance. When true, notifyOrderUpdates halts the contract of every
         * order it sees.
         */
        private var orderSnapshotFlag = false
        fun isOrderSnapshotFlag(): Boolean {
            return orderSnapshotFlag
        }

        fun setOrderSnapshotFlag(orderSnapshotFlag: Boolean) {
            this.orderSnapshotFlag = orderSnapshotFlag
        }
    }
}
