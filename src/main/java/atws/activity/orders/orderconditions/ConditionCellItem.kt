/*
 * Holds one editable condition row: its ids, mode and error flags, typed input text, condition
 * parameters and the market data shown beside it. The view type comes from the
 * ConditionCellDelegate, the row is always selectable, and updateBaseCurrencyValue can overwrite
 * the price and input text from the contract's last price.
 */
package atws.activity.orders.orderconditions

import app.orders.conditionui.ConditionCellDelegate

import control.Control
import utils.StringUtils

data class ConditionCellItem(
    override val id: String,
    val conditionItemRefId: String,
    val groupId: String,
    val isModifyMode: Boolean,
    var isError: Boolean,
    val conditionType: ConditionCellDelegate,
    var inputCellValueString: String?,
    var uiOrderConditionParam: UIOrderConditionParam,
    var marketDataParam: OrderConditionMarketDataParam
) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = conditionType.itemViewType()

    override val isSelectable: Boolean
        get() = true

    /**
     * Only acts when applyRules is true: takes the number in the condition contract's last-price
     * string, passes it through the order price rules, and writes the result to both
     * uiOrderConditionParam.price and inputCellValueString, returning true. A missing condition
     * conid or last price returns false with nothing changed, and applyRules false also returns
     * false.
     */
    fun updateBaseCurrencyValue(applyRules: Boolean): Boolean {
        val conditionConid = uiOrderConditionParam.conditionCondIdEx ?: return false
        var updated = false
        if (applyRules) {
            val orderRulesResponse =
                marketDataParam.conditionPriceRuleResult?.orderRulesResponse
            val priceRules = orderRulesResponse?.priceRules
            val contract = Control.getInstance().getRecordByConid(conditionConid)
            val contractStr = contract.lastPrice() ?: return false
            // Returns false and changes nothing when no price rule applies
            val newPrice =
                priceRules?.parse(StringUtils.extractNumber(contractStr))?.boxValue() ?: return false
            uiOrderConditionParam.price = newPrice
            inputCellValueString = newPrice.toString()
            updated = true
        }
        return updated
    }

    companion object {
        /**
         * True only when every field matches except marketDataParam, which must differ. A new
         * daily P&L alone gives true, but the same change plus a flipped isError gives false, and
         * so do two identical items.
         */
        fun isMarketDataOnlyChange(oldItem: ConditionCellItem, newItem: ConditionCellItem): Boolean {
            return oldItem.id == newItem.id &&
                    oldItem.conditionItemRefId == newItem.conditionItemRefId &&
                    oldItem.groupId == newItem.groupId &&
                    oldItem.isModifyMode == newItem.isModifyMode &&
                    oldItem.isError == newItem.isError &&
                    oldItem.conditionType == newItem.conditionType &&
                    oldItem.inputCellValueString == newItem.inputCellValueString &&
                    oldItem.uiOrderConditionParam == newItem.uiOrderConditionParam &&
                    oldItem.marketDataParam != newItem.marketDataParam
        }
    }
}
