package atws.activity.orders.posttrade

import atws.app.R
import app.order.OrderRecord
import orders.OrderRulesResponse
import orders.OrderStatusRecord
import resources.StringResources
import utils.NumberUtils

/**
 * The rows of a post-trade order summary, in display order: each knows its label and reads its
 * value from a live order or from the status and rules of a placed order. A row without a value
 * reads null and is left out by the caller.
 */
enum class OrderSummaryData(private val labelRes: Int) {
    ACCOUNT(R.string.ACCOUNT) {
        override fun getValueFromOrderRecord(record: OrderRecord?) = record?.account
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(status: OrderStatusRecord?, rules: OrderRulesResponse?) =
            status?.allocationName
    },
    QUANTITY(R.string.QUANTITY) {
        override fun getValueFromOrderRecord(record: OrderRecord?) = formatNumber(record?.size)
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(status: OrderStatusRecord?, rules: OrderRulesResponse?) =
            formatNumber(status?.totalSizeOrCash)
    },
    PRICE(R.string.PRICE) {
        override fun getValueFromOrderRecord(record: OrderRecord?) = record?.formattedLimitPrice
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(status: OrderStatusRecord?, rules: OrderRulesResponse?) =
            status?.limit
    },
    CURRENCY(R.string.CURRENCY) {
        override fun getValueFromOrderRecord(record: OrderRecord?) = record?.currency
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(status: OrderStatusRecord?, rules: OrderRulesResponse?) =
            status?.orderCurrency
    },
    EXCHANGE(R.string.EXCHANGE) {
        override fun getValueFromOrderRecord(record: OrderRecord?) = record?.listingExchange
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(status: OrderStatusRecord?, rules: OrderRulesResponse?) =
            status?.listingExchange
    },
    COMMISSION(R.string.COMMISSION) {
        // A live order's message carries no commission.
        override fun getValueFromOrderRecord(record: OrderRecord?): String? = null
        // A placed order's commission is not known before it fills.
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(status: OrderStatusRecord?, rules: OrderRulesResponse?): String? = null
    };

    fun getLabel(): String = StringResources.getString(labelRes)

    abstract fun getValueFromOrderRecord(record: OrderRecord?): String?

    abstract fun getValueFromOrderStatusRecordAndOrderRulesResponse(status: OrderStatusRecord?, rules: OrderRulesResponse?): String?

    companion object {
        /**
         * For example 1500.0 gives "1,500" and 12.25 gives "12.25"; no number gives null.
         */
        fun formatNumber(value: Number?): String? = value?.let { NumberUtils.format(it.toDouble()) }
    }
}
