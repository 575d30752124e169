/*
 * Converts between order conditions and alert conditions in both directions, and refreshes the
 * text of alert price values using order rules. createAlert turns OrderConditions into
 * AlertParcelables through toRaldeVia and toAlertCondition, then builds AlertData from them.
 * toOrderConditions reverses the mapping, and getLogicOperator restores the operators. The two
 * models store the logical connector differently: an OrderCondition holds the operator linking it
 * to the previous condition, while an alert condition holds a bind code linking it to the next
 * one. Trade conditions pack the symbol and exchange into conidEx as symbol@exchange.
 */
package atws.shared.activity.alerts

import app.alert.AlertInfo
import alerts.AlertTriggerMethod
import atws.activity.orders.orderconditions.OrderCondition
import atws.activity.orders.orderconditions.OrderConditionParam
import atws.activity.orders.orderconditions.OrderRulesMarketDataManager
import atws.activity.orders.orderconditions.PriceTriggerMethod
import atws.shared.util.BaseUIUtil
import app.contracts.SecurityType
import control.Control
import app.logging.StringUtils
import orders.OrderRulesResponse
import utils.DateUtils2
import utils.NumberUtils
import utils.OrderUiUtils

object AlertConditionMapper {
    /**
     * Returns a new list in which each price condition's value is reformatted through the price
     * rules found under its conidEx; entries of other types come back as they are.
     */
    fun updatePriceValues(
        conditions: List<AlertParcelable>,
        orderRules: Map<String, OrderRulesResponse?>
    ): List<AlertParcelable> =
        conditions.map { condition ->
            if (condition.alertData.type == AlertConditionType.CONDITION_PRICE.alertConditionType().key()) {
                // Works on a copy, so the new value is set on it rather than on the alertData held
                // by the input list.
                val mux = condition.alertData.copy()
                val rules = orderRules[mux.conidEx]
                // If there are no rules for the conidEx, or parse yields no value, the copy keeps
                // its original value text.
                rules?.priceRules?.parse(mux.value)?.value?.let { formattedPrice -> mux.value = formattedPrice.toString() }
                AlertParcelable(mux)
            } else
                condition
        }

    /*
           Code  Value
           "o"	or
           "a"	and
           "n" (any other code	None
        */
    private fun toRaldeVia(
        orderConditions: List<OrderCondition>,
        orderRulesRequestResults: List<OrderRulesMarketDataManager.ConditionPriceRuleResult>
    ): ArrayList<AlertParcelable> {
        // Each condition's bind comes from the operator of the condition after it, and the last
        // condition gets "n". Example: A, then B with "and", then C with "or" gives binds "a",
        // "o", "n". The first condition's own operator is never read.
        val raldeVia = arrayListOf<AlertParcelable>()
        raldeVia.addAll(
            orderConditions.mapIndexed { index, condition ->
                val bind = if (index == orderConditions.size - 1)
                    "n"
                else
                    when (orderConditions[index + 1].logicalOperator) {
                        "and" -> "a"
                        "or" -> "o"
                        else -> "n"
                    }

                AlertParcelable(toAlertCondition(condition, bind, orderRulesRequestResults))
            }
        )
        return raldeVia
    }

    /**
     * Builds one alert condition from an order condition. Which fields are set depends on the
     * condition type, and any field a branch does not set keeps its Condition default.
     */
    private fun toAlertCondition(
        condition: OrderCondition,
        bind: String,
        orderRulesRequestResults: List<OrderRulesMarketDataManager.ConditionPriceRuleResult>
    ): AlertInfo.Condition =
        AlertInfo.Condition().apply {
            logicBind = bind
            val conditionType = AlertConditionType.findByKey(condition.conditionType)
            type = conditionType.alertConditionType().key()
            val parameters = condition.param

            when (conditionType) {
                AlertConditionType.CONDITION_PRICE -> {
                    operator = parameters.valueOp
                    val priceTriggerMethod = PriceTriggerMethod.fromId(parameters.triggerMethod)
                    // Each price trigger method maps to the alert trigger method of the same name,
                    // and the key of that alert method is what gets stored.
                    val mappedTriggerMethod = when (priceTriggerMethod) {
                        PriceTriggerMethod.DEFAULT -> AlertTriggerMethod.DEFAULT
                        PriceTriggerMethod.LAST -> AlertTriggerMethod.LAST
                        PriceTriggerMethod.DOUBLE_LAST -> AlertTriggerMethod.DOUBLE_LAST
                        PriceTriggerMethod.BID_ASK -> AlertTriggerMethod.BID_ASK
                        PriceTriggerMethod.DOUBLE_BIDASK -> AlertTriggerMethod.DOUBLE_BIDASK
                        PriceTriggerMethod.LAST_OR_BIDASK -> AlertTriggerMethod.LAST_OR_BIDASK
                        PriceTriggerMethod.MIDPOINT -> AlertTriggerMethod.MIDPOINT
                    }
                    conidEx = parameters.conidEx
                    triggerMethod = mappedTriggerMethod.key()
                    contractDescription =
                            OrderUiUtils.getContractDescription(
                                Control.getInstance().getRecord(conidEx)
                            )
                    // The price is formatted by the price rules of the first result whose conIdEx
                    // matches. Without a match or a rules response it falls back to the Double's
                    // own toString, so 1.5 becomes "1.5".
                    value =
                            orderRulesRequestResults.firstOrNull { it.conIdEx == parameters.conidEx }?.orderRulesResponse?.priceRules?.toPriceOrNull(
                                parameters.price
                            )?.toString() ?: parameters.price.toString()
                }

                AlertConditionType.CONDITION_TRADE -> {
                    val exchange = parameters.tradeExchange
                    // "ANY" exchange is stored as the "*" wildcard
                    conidEx = "${parameters.tradeSymbol}@${
                        if ("ANY".equals(exchange, ignoreCase = true)) "*" else exchange
                    }"
                    // For trade conditions, the value field carries the security type.
                    value = parameters.tradeSecType
                }

                AlertConditionType.CONDITION_MARGIN -> {
                    operator = parameters.valueOp
                    // A null cushion leaves value null.
                    value = parameters.marginCushionPct?.toString()
                }

                AlertConditionType.CONDITION_TIME -> {
                    operator = parameters.valueOp
                    // Time is stored as formatted text, and toOrderConditions parses it back into
                    // epoch milliseconds.
                    value = DateUtils2.formatTimestamp(parameters.utcEpochMillis)
                }
            }
        }

    /**
     * Any code that SecurityType.fromCode reports as UNKNOWN becomes "ANY", so a trade condition
     * read back without a recognised security type shows "ANY".
     */
    private fun String?.toAnyIfDefault(): String? =
        if (SecurityType.fromCode(this) == SecurityType.UNKNOWN)
            "ANY"
        else this

    /**
     * Reverses the "*" wildcard that toAlertCondition writes when it packs a trade condition into
     * conidEx.
     */
    private fun String.toAnyIfWildcard() =
        if (StringUtils.isEqual(this, "*"))
            "ANY"
        else
            this

    /**
     * Uses the condition label with Unicode formatting characters stripped; createAlert uses this
     * as the alert symbol when no name is given.
     */
    fun getDisplayName(s: AlertParcelable): String =
        BaseUIUtil.removeUnicodeFormattingCharacters(AlertInfo.conditionLabel(s.alertData))

    fun createAlert(
        condition: List<OrderCondition>,
        priceRules: List<OrderRulesMarketDataManager.ConditionPriceRuleResult>,
        name: String = "",
        message: String = "",
        active: Boolean = false,
        expiry: String? = null,
        extendedHours: Boolean = false,
        emailNote: Boolean = false,
        alertName: String? = null,
        alertMessage: String? = null
    ): AlertData {
        return AlertData.Builder().apply {
           // When name is empty, the symbol comes from the first converted condition, so the
           // condition list must then hold at least one entry.
           val raldeVia = toRaldeVia(condition, priceRules)
            setSymbol(
                if (StringUtils.isEmpty(name)) {
                    getDisplayName(raldeVia[0])
                } else {
                    name
                }
            )
            setDescription(message)
            setOrders(raldeVia)
            setActive(active)
            setExpiry(expiry)
            setExtendedHours(extendedHours)
            setEmailNote(emailNote)
            setName(alertName)
            setMessage(alertMessage)
        }.build()
    }

    /**
     * Drops entries whose type is null or unknown to findByConditionTypeKey, which is why the
     * non-null assertions below hold.
     */
    fun toOrderConditions(raldeVia: List<AlertParcelable>): List<OrderCondition> =
        raldeVia.filter { alert -> alert.alertData.type?.let { AlertConditionType.findByConditionTypeKey(it) } != null }.let { kept -> kept
            .mapIndexed { index, alertCondition ->
                val conditionType = AlertConditionType.findByConditionTypeKey(alertCondition.alertData.type!!)!!
                // The index counts only the entries kept by the filter, and it is used on that
                // kept list.
                val logicOperator = getLogicOperator(index, kept)
                val parameters = alertCondition.alertData

                OrderCondition(
                    conditionType.key(),
                    logicOperator,
                    when (conditionType) {
                        // A value that does not parse as a double becomes 0.0, and an unknown
                        // trigger key falls back to DEFAULT.
                        AlertConditionType.CONDITION_PRICE -> OrderConditionParam(
                            conidEx = parameters.conidEx,
                            valueOp = parameters.operator,
                            price = NumberUtils.parseDoubleOrNull(parameters.value) ?: 0.0,
                            triggerMethod = when (parameters.triggerMethod) {
                                AlertTriggerMethod.DEFAULT.key() -> PriceTriggerMethod.DEFAULT
                                AlertTriggerMethod.LAST.key() -> PriceTriggerMethod.LAST
                                AlertTriggerMethod.DOUBLE_LAST.key() -> PriceTriggerMethod.DOUBLE_LAST
                                AlertTriggerMethod.BID_ASK.key() -> PriceTriggerMethod.BID_ASK
                                AlertTriggerMethod.DOUBLE_BIDASK.key() -> PriceTriggerMethod.DOUBLE_BIDASK
                                AlertTriggerMethod.LAST_OR_BIDASK.key() -> PriceTriggerMethod.LAST_OR_BIDASK
                                AlertTriggerMethod.MIDPOINT.key() -> PriceTriggerMethod.MIDPOINT
                                else -> PriceTriggerMethod.DEFAULT
                            }.id
                        )

                        // For example, "XYZ@*" splits into symbol "XYZ" and exchange "ANY". A part
                        // missing after the split becomes an empty string.
                        AlertConditionType.CONDITION_TRADE ->
                            alertCondition.alertData.conidEx.orEmpty().split("@").let { parts ->
                                OrderConditionParam(
                                    tradeSymbol = parts.getOrElse(0) { "" }.toAnyIfWildcard(),
                                    tradeExchange = parts.getOrElse(1) { "" }.toAnyIfWildcard(),
                                    tradeSecType = alertCondition.alertData.value.toAnyIfDefault()
                                )
                            }


                        // marginCushionPct is parsed with String.toInt, so the stored value is
                        // read as integer text such as "25".
                        AlertConditionType.CONDITION_MARGIN -> OrderConditionParam(
                            valueOp = parameters.operator,
                            marginCushionPct = parameters.value?.toInt()
                        )

                        // The formatted timestamp text is parsed back to epoch milliseconds, and a
                        // null value gives null.
                        AlertConditionType.CONDITION_TIME -> OrderConditionParam(
                            valueOp = parameters.operator,
                            utcEpochMillis = parameters.value?.let { DateUtils2.parseTimestamp(it).time }
                        )
                    }
                )
            }
        }

    /**
     * Reads the bind of the previous entry, so entry i gets the operator written on entry i-1. The
     * first entry, and any bind code other than "a" or "o", gives null.
     */
    private fun getLogicOperator(index: Int, raldeVia: List<AlertParcelable>): String? {
        return when {
            index == 0 -> null
            else -> when (raldeVia[index - 1].alertData?.logicBind) {
                "a" -> "and"
                "o" -> "or"
                else -> null
            }
        }
    }
}
