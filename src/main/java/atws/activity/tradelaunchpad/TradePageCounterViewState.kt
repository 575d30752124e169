/*
 * A snapshot of the trade page counter strings plus a one-shot ITM options event. The view model
 * replaces it with copies, setting the event in triggerItmOptionsEvent and clearing it in
 * clearCounters.
 */
package atws.activity.tradelaunchpad

data class TradePageCounterViewState(
        val orderCountStr: String,
        val tradeCountStr: String,
        val itmOptionCountStr: String?,
        val optionsCountStr: String?,
        val recurringInvestmentCountStr: String?,
        var itmOptionsOpenEvent: EmptyTradeLaunchpad?
) {
    override fun toString(): String {
        return "TradePageCounterFragmentViewState(orderCountStr=$orderCountStr, tradeCountStr=$tradeCountStr, itmOptionCountStr=$itmOptionCountStr, optionsCountStr=$optionsCountStr, recurringInvestmentCountStr=$recurringInvestmentCountStr, itmOptionsOpenEvent=$itmOptionsOpenEvent)"
    }
}
