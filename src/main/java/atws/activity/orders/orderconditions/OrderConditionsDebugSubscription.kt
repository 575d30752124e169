/*
 * Holds the editable state of an order-conditions debug screen, bound to a subscription key but
 * doing nothing on subscribe or unsubscribe. It keeps four switches, a filter text and two JSON
 * strings that are filled in when the object is built: a request with no conditions, and a list of
 * available condition keys.
 */
package atws.activity.orders.orderconditions

import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class OrderConditionsDebugSubscription(key: BaseSubscription.SubscriptionKey) : StateBoundSubscription(key) {
    override fun onSubscribe() {}
    override fun onUnsubscribe() {}
    override fun loggerName() = "OrderConditionsDebugSubscription"
    /**
     * Plain switches that start off; this class only stores them.
     */
    var isRealtimeEnabled = false
    var isSnapshotEnabled = false
    var isLoggingEnabled = false
    var isPaused = false
    /**
     * Default request: not a cancel order, outside trading hours allowed, empty condition list. It
     * is serialized once, when the object is built.
     */
    var requestJson: String = Gson().toJson(
        OrderConditionsMessage(
            OrderConditionDetails(
                isCancelOrder = false,
                allowOutsideTradingHours = true,
                conditionList = listOf()
            )
        )
    )
    /**
     * Nine condition keys, each with a null restriction list; default Gson skips null fields, so
     * the restriction list is left out of every entry.
     */
    var fieldsJson: String = GsonBuilder().create().toJson(
        AvailableConditionsMessage(
            listOf(
                AvailableCondition(
                    conditionKey = "LAST",
                    secTypeRestrictionList = null
                ),
                AvailableCondition(
                    conditionKey = "CHANGE_PCT",
                    secTypeRestrictionList = null
                ),
                AvailableCondition(
                    conditionKey = "VOL",
                    secTypeRestrictionList = null
                ),
                AvailableCondition(
                    conditionKey = "SS",
                    secTypeRestrictionList = null
                ),
                AvailableCondition(
                    conditionKey = "FR",
                    secTypeRestrictionList = null
                ),
                AvailableCondition(
                    conditionKey = "INST_TRADED",
                    secTypeRestrictionList = null
                ),
                AvailableCondition(
                    conditionKey = "DAILY_PNL",
                    secTypeRestrictionList = null
                ),
                AvailableCondition(
                    conditionKey = "MARGIN_C",
                    secTypeRestrictionList = null
                ),
                AvailableCondition(
                    conditionKey = "DATETIME",
                    secTypeRestrictionList = null
                )
            )
        )
    )
    var filterText = ""
}
