/*
 * Holds a chosen contract's conIdEx, trade security type and symbol; applyTo overwrites all three
 * fields, including with nulls.
 */
package atws.activity.orders.orderconditions

data class OrderConditionsToolSearchResultHolder(val conIdEx: String, val tradeSecTypeString: String?, val tradeSymbol: String?) {
    fun applyTo(uiOrderConditionParam: UIOrderConditionParam) {
        uiOrderConditionParam.apply {
            conditionCondIdEx = conIdEx
            tradeSecType = tradeSecTypeString
            tradeSymbol = this@OrderConditionsToolSearchResultHolder.tradeSymbol
        }
    }
}
