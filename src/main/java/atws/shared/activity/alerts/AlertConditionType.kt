/*
 * Defines four alert condition kinds, each giving the condition-cell UI its own behaviour through
 * ConditionCellDelegate. That behaviour covers what the input cell shows and accepts, when the
 * cell counts as filled, the starting parameters for a new condition, and which
 * OrderConditionParam fields survive cleaning. Every constant maps to a ConditionType through
 * alertConditionType(), and that mapping also supplies the cell header and the row title. The
 * companion looks constants up by their string key, falling back to price, or by the integer key
 * of their ConditionType.
 */
package atws.shared.activity.alerts

import alerts.ConditionType
import android.content.Context
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import atws.activity.orders.orderconditions.ConditionCellItem
import atws.activity.orders.orderconditions.IConditionItem
import atws.activity.orders.orderconditions.IntegerRangeInputFilter
import atws.activity.orders.orderconditions.OrderConditionParam
import atws.activity.orders.orderconditions.UIOrderConditionParam
import atws.shared.conditions.ConditionUnitStringSource
import app.orders.conditionui.ConditionCellDelegate
import control.Control
import control.PriceRule
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import orders.AccountRelatedDataManager
import app.resources.ResourceIds
import utils.OrderUiUtils

/**
 * key and iconResId are fixed per constant and returned unchanged by key() and iconResId().
 */
enum class AlertConditionType(private val key: String, private val iconResId: Int) : ConditionCellDelegate {
    /**
     * Price alerts take a decimal price, show the contract's record label as market data and use
     * the record currency as the unit.
     */
    CONDITION_PRICE("CONDITION_PRICE", ResourceIds.conditionPriceIcon) {
        override fun getConditionUnitStringSource() = ConditionUnitStringSource.RECORD_CURRENCY

        override fun supportsMarketDataInitialValue() = true

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable {
            // The record is found by the conid stored in the UI parameter's conditionCondIdEx, not
            // by the market data id.
            val record = Control.instance().getRecordByConid(item.uiOrderConditionParam.conditionCondIdEx)
            return OrderUiUtils.buildRecordLabel(record, context)
        }

        override fun getInputCellValue(param: UIOrderConditionParam): String {
            // A null price shows as an empty cell.
            return param.price?.toString() ?: ""
        }

        override fun inputCellInputType(param: UIOrderConditionParam): Int {
            return InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

        override fun inputCellUnitString() = null

        // A trigger method must also be chosen; for example, price 101.5 with triggerMethodId null
        // is still not filled.
        override fun isInputCellFilled(param: UIOrderConditionParam): Boolean {
            // A zero price or the "no price" marker does not count as an entered value
            return param.price != null && param.triggerMethodId != null && param.price != 0.0 && param.price != PriceRule.minValue
        }

        // The cell is ready once the price rule lookup has returned a response or has failed, and
        // both the trigger method and the market data id are set. A failed lookup alone is
        // therefore enough on the rule side.
        override fun isReadyToDisplay(item: ConditionCellItem): Boolean {
            return ((item.marketDataParam.conditionPriceRuleResult?.orderRulesResponse != null)
                    || item.marketDataParam.conditionPriceRuleResult?.isFailed == true)
                    && (item.uiOrderConditionParam.triggerMethodId != null && item.marketDataParam.id != null)
        }

        override fun itemViewType(): IConditionItem.ConditionItemType {
            return IConditionItem.ConditionItemType.CONDITION_CELL_PRICE
        }

        override fun alertConditionType() = ConditionType.CONDITION_PRICE

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) {
            // Text that does not parse, such as "1.2.3" or "", sets the price to null, so
            // isInputCellFilled then returns false.
            param.price = newValueString.toDoubleOrNull()
        }

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UIOrderConditionParam {
            // New price alerts start with the "<=" operator.
            return UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            // Only conidEx, triggerMethod, valueOp and price are carried into the result; every
            // other field is dropped.
            return OrderConditionParam(conidEx = orderConditionParam.conidEx, triggerMethod = orderConditionParam.triggerMethod, valueOp = orderConditionParam.valueOp, price = orderConditionParam.price)
        }

        override fun conditionCellItemHeader(): String {
            return alertConditionType().conditionHeader()
        }

        override fun availableConditionRowTitle(): String {
            return alertConditionType().displayName()
        }

        // The readiness check is passed to the cell item, so prefilling depends on the same
        // conditions as display.
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            return cellItem.updateBaseCurrencyValue(isReadyToDisplay(cellItem))
        }
    },
    /**
     * Trade alerts have no greater-or-less selector and use the instrument-traded cell.
     */
    CONDITION_TRADE("CONDITION_TRADE", ResourceIds.conditionTradeIcon) {
        override fun hasGteLteSelector() = false

        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED

        override fun alertConditionType() = ConditionType.CONDITION_TRADE

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UIOrderConditionParam {
            // New trade alerts start with the traded exchange "ANY".
            return UIOrderConditionParam(contractTimeZoneString = contractTimeZoneString, tradeExchange = "ANY")
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            // Only the traded security type, exchange and symbol are kept in the result.
            return OrderConditionParam(tradeSecType = orderConditionParam.tradeSecType, tradeExchange = orderConditionParam.tradeExchange, tradeSymbol = orderConditionParam.tradeSymbol)
        }

        override fun conditionCellItemHeader(): String {
            return alertConditionType().conditionHeader()
        }

        override fun availableConditionRowTitle(): String {
            return alertConditionType().displayName()
        }
    },
    /**
     * Margin alerts need no instrument search and take a whole-number cushion percentage.
     */
    CONDITION_MARGIN("CONDITION_MARGIN", ResourceIds.conditionMarginIcon) {
        override fun toolSearchRequired() = false

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): SpannableString {
            // The account's margin cushion text is shown as is, or as an empty string when it is
            // absent.
            return SpannableString(item.marketDataParam.marginCushion ?: "")
        }

        override fun getInputCellValue(param: UIOrderConditionParam): String {
            return param.marginCushionPercent?.toString() ?: ""
        }

        override fun inputCellInputType(param: UIOrderConditionParam): Int {
            return InputType.TYPE_CLASS_NUMBER
        }

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.marginCushionPercent != null

        override fun inputCellUnitString(): String = "%"

        // The placeholder "10" is only hint text; it does not set marginCushionPercent.
        override fun inputCellPlaceHolderText(param: UIOrderConditionParam): String = "10"

        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS

        override fun alertConditionType() = ConditionType.CONDITION_MARGIN

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) {
            // Non-integer input such as "12.5" becomes null and leaves the cell unfilled.
            param.marginCushionPercent = newValueString.toIntOrNull()
        }

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UIOrderConditionParam {
            return UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            // Only valueOp and marginCushionPct are kept in the result.
            return OrderConditionParam(valueOp = orderConditionParam.valueOp, marginCushionPct = orderConditionParam.marginCushionPct)
        }

        override fun conditionCellItemHeader(): String {
            return alertConditionType().conditionHeader()
        }

        override fun getInputCellInputFilters(uiOrderConditionParam: UIOrderConditionParam): List<IntegerRangeInputFilter> {
            // Input is limited to whole percentages from 1 to 99 inclusive.
            return listOf(IntegerRangeInputFilter(IntRange(1, 99)))
        }

        override fun availableConditionRowTitle(): String {
            return alertConditionType().displayName()
        }

        // Allowed unless the cached data marks the account as cash and the allocation holder's
        // orderRules flag is true. For example, a cash account with orderRules true returns false,
        // and an account with no cached data returns true.
        override fun allowed(accountOrAllocId: String): Boolean {
            val accountRelatedData = AccountRelatedDataManager.getCachedAccountRelatedDataForAccount(accountOrAllocId)
            return (accountRelatedData == null || accountRelatedData.isCashAccount != true) ||
                    !Control.instance().allocationHolder().orderRules
        }
    },
    /**
     * Time alerts need no instrument search and no greater-or-less selector; they count as filled
     * only when both date and time are set.
     */
    CONDITION_TIME("CONDITION_TIME", ResourceIds.conditionTimeIcon) {
        override fun toolSearchRequired() = false
        override fun hasGteLteSelector(): Boolean = false

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.date != null && param.time != null

        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_DATE_TIME

        override fun alertConditionType() = ConditionType.CONDITION_TIME

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UIOrderConditionParam {
            // ZoneId.of throws DateTimeException if the contract time zone string is not a valid
            // zone id.
            val defaultZoneId = ZoneId.of(contractTimeZoneString)
            val nowDate = LocalDate.now(defaultZoneId)
            val nowTime = LocalTime.now(defaultZoneId)
            // Both date and time come from the contract's zone, so "tomorrow" is the next day
            // there even when the device's own date differs.
            val currentDayPlusOne = ZonedDateTime.of(nowDate, nowTime, defaultZoneId).toLocalDateTime().plusDays(1).toLocalDate()

            // New time alerts default to noon tomorrow in the contract zone with the "<="
            // operator.
            return UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString, date = currentDayPlusOne, time = LocalTime.NOON)
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            // Only valueOp and utcEpochMillis are kept, so the result carries a single instant
            // rather than separate date and time.
            return OrderConditionParam(valueOp = orderConditionParam.valueOp, utcEpochMillis = orderConditionParam.utcEpochMillis)
        }

        override fun conditionCellItemHeader(): String {
            return alertConditionType().conditionHeader()
        }

        override fun availableConditionRowTitle(): String {
            return alertConditionType().displayName()
        }
    };

    /**
     * Every constant must name its ConditionType; the header and row title overrides are derived
     * from it.
     */
    abstract fun alertConditionType(): ConditionType
    override fun key() = key
    override fun iconResId() = iconResId

    companion object {
        /**
         * An unknown key never yields null; it falls back to CONDITION_PRICE.
         */
        fun findByKey(key: String): AlertConditionType = entries.find { it.key() == key } ?: CONDITION_PRICE
        /**
         * Returns null when no constant's ConditionType has the given integer key.
         */
        fun findByConditionTypeKey(conditionTypeKey: Int) = entries.find { it.alertConditionType().key() == conditionTypeKey }
    }
}
