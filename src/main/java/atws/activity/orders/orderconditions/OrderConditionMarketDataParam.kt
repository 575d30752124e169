/*
 * Mutable holder of market-data values for a condition, with every field nullable and defaulting
 * to null so callers can fill it one field at a time.
 */
package atws.activity.orders.orderconditions

data class OrderConditionMarketDataParam(
    var id: String? = null,
    var dailyPnl: String? = null,
    var dailyPnlPercent: String? = null,
    var marginCushion: String? = null,
    var feeRate: String? = null,
    var marketDataUnitString: String? = null,
    var conditionPriceRuleResult: OrderRulesMarketDataManager.ConditionPriceRuleResult? = null,
    var availablePriceTriggerMethodIds: List<String>? = null,
)
