package atws.activity.orders.orderconditions

import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Holds debug flags and editable sample JSON. Subscribe and unsubscribe do nothing, so it only
 * keeps state bound to its key.
 */
class OrderConditionsDebugSubscription(key: BaseSubscription.SubscriptionKey) : StateBoundSubscription(key) {
    override fun onSubscribe() {}
    override fun onUnsubscribe() {}
    override fun loggerName() = "OrderConditionsDebugSubscription"
    /**
     * All debug modes start off.
     */
    var isRealtimeEnabled = false
    var isSnapshotEnabled = false
    var isLoggingEnabled = false
    var isPaused = false
    /**
     * The default request has no condition items, is not a cancel order and allows conditional
     * cancellation.
     */
    var requestJson: String = Gson().toJson(
        OrderConditionsMessage(
            OrderConditionDetails(
                isCancelOrder = false,
                allowConditionalCancellation = true,
                conditionItems = listOf()
            )
        )
    )
    /**
     * The default field list offers every condition type with a null conid. Gson keeps the list
     * order in the JSON.
     */
    var fieldsJson: String = GsonBuilder().create().toJson(
        AvailableConditionsMessage(
            listOf(
                AvailableCondition(
                    conditionType = "LAST",
                    conid = null
                ),
                AvailableCondition(
                    conditionType = "CHANGE_PCT",
                    conid = null
                ),
                AvailableCondition(
                    conditionType = "VOL",
                    conid = null
                ),
                AvailableCondition(
                    conditionType = "SS",
                    conid = null
                ),
                AvailableCondition(
                    conditionType = "FR",
                    conid = null
                ),
                AvailableCondition(
                    conditionType = "INST_TRADED",
                    conid = null
                ),
                AvailableCondition(
                    conditionType = "DAILY_PNL",
                    conid = null
                ),
                AvailableCondition(
                    conditionType = "MARGIN_C",
                    conid = null
                ),
                AvailableCondition(
                    conditionType = "DATETIME",
                    conid = null
                )
            )
        )
    )
    var filterText = ""
}
