package app.order

import app.contracts.ComboContract
import app.fix.FixMessage
import app.impact.icons.MarketDataField
import app.impact.icons.TagBitmask
import control.Control
import orders.LiveOrderStatusFilterFlagType
import orders.OrderFieldRegistry
import orders.OrdersQueryBase
import orders.OrdersStatusFilter

/**
 * Fields are forwarded in this order to OrdersQueryBase.createQuery.
 */
data class OrderListRequestParams(
        private val accountId: String,
        private val conIdEx: ComboContract?,
        private val parentOrderId: Long?,
        private val orderStatusFilter: OrdersStatusFilter?,
        private val symbol: String?,
        private val orderInfoFlags: TagBitmask,
        private val unlimitedMarketDataFlags: TagBitmask,
        val orderInfoOrderAction: String,
        private val liveOrderStatusFilterFlagType: LiveOrderStatusFilterFlagType?,
        private val includeOcaGroupItems: Boolean?,
        private val orderListResultLimit: Int?,
        private val ocaGroupId: String?,
        private val includeOcaGroupAttachedOrders: Boolean?
) {
    companion object {
        /**
         * Both bitmasks are UNSUBSCRIBE and the status filter is NONE; only the order action
         * carries over from the subscription.
         */
        fun forUnsubscribeAction(orderInfoOrderAction: String) = OrderListRequestParams(
                "",
                null,
                null,
                OrdersStatusFilter.NONE,
                null,
                TagBitmask.UNSUBSCRIBE,
                TagBitmask.UNSUBSCRIBE,
                orderInfoOrderAction,
                null,
                null,
                null,
                null,
                null
        )

        /**
         * Subscribes to one OCA group across all statuses, using the key order tags and the
         * snapshot market-data tags, and leaves out attached orders.
         */
        @JvmStatic
        fun forOcaGroup(ocaGroupId: String, accountId: String?) = OrderListRequestParams(
                accountId ?: defaultAccountId(),
                null,
                null,
                OrdersStatusFilter.ALL,
                null,
                TagBitmask.fromTags(OrderFieldRegistry.keyTags),
                TagBitmask.fromTags(MarketDataField.snapshotTags),
                "c\u001eo", null, null, null, ocaGroupId, false
        )

        /**
         * Identical to forOcaGroup except for the UNSUBSCRIBE bitmasks. A group's two calls
         * therefore share account, action and group id, provided the account resolves the same way
         * at each call.
         */
        @JvmStatic
        fun forOcaGroupUnsubscribe(ocaGroupId: String, accountId: String?) = OrderListRequestParams(
                accountId ?: defaultAccountId(),
                null,
                null,
                OrdersStatusFilter.ALL,
                null,
                TagBitmask.UNSUBSCRIBE,
                TagBitmask.UNSUBSCRIBE,
                "c\u001eo", null, null, null, ocaGroupId, false
        )

        /**
         * Read at call time, so a null accountId follows whichever account is selected at that
         * moment.
         */
        private fun defaultAccountId(): String = Control.getInstance().selectedAccount?.accountId() ?: ""
    }

    /**
     * extra is inserted after orderInfoOrderAction; OrderListManager passes its generated
     * accountId here.
     */
    fun createRequest(extra: String?): FixMessage = OrdersQueryBase
            .createQuery(
                    accountId,
                    conIdEx,
                    parentOrderId,
                    orderStatusFilter,
                    symbol,
                    orderInfoFlags,
                    unlimitedMarketDataFlags,
                    orderInfoOrderAction,
                    extra,
                    liveOrderStatusFilterFlagType,
                    includeOcaGroupItems,
                    orderListResultLimit,
                    ocaGroupId,
                    includeOcaGroupAttachedOrders
            )

}
