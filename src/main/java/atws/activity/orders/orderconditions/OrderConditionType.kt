/*
 * Describes each kind of order condition the editor offers, one enum constant per kind, each
 * supplying its key, icon, titles, starting parameters, input-cell rules and market-data text
 * through ConditionCellDelegate overrides. The UI keeps one UIOrderConditionParam per cell.
 * getInitialUIOrderConditionParam seeds it, saveInputCellValue parses typed text into the field
 * for that kind, getInputCellValue turns it back into text, and isInputCellFilled decides whether
 * the cell is complete. getCleanOrderConditionParamForResult builds a new OrderConditionParam that
 * copies only the fields that kind uses. Contract-based kinds read live data from the Control
 * singleton, keyed by the param's conditionCondIdEx, while account-metric kinds read the cell's
 * marketDataParam.
 */
package atws.activity.orders.orderconditions

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import atws.activity.orders.orderconditions.IConditionItem.ConditionItemType
import atws.shared.conditions.ConditionUnitStringSource
import app.orders.conditionui.ConditionCellDelegate
import control.Control
import app.resources.ResourceIds
import app.resources.StringIds
import resources.AndroidResources
import utils.NumberUtils
import utils.OrderUiUtils
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

/**
 * key is the string findByKey matches against, and iconResId is returned by iconResId(). A
 * constant that does not override a ConditionCellDelegate method uses the implementation from the
 * interface.
 */
enum class OrderConditionType(private val key: String, private val iconResId: Int) : ConditionCellDelegate {
    /**
     * Price condition on a contract; its unit string comes from the contract record's currency.
     */
    LAST_PRICE("LAST", ResourceIds.lastPriceIcon) {
        override fun getConditionUnitStringSource() = ConditionUnitStringSource.RECORD_CURRENCY

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds.lastPriceRowTitle)

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UIOrderConditionParam =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds.lastPriceHeader)

        // Only conidEx, triggerMethod, valueOp and price are copied; every other field is left at
        // the constructor's value.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam = OrderConditionParam(
            conidEx = orderConditionParam.conidEx,
            triggerMethod = orderConditionParam.triggerMethod,
            valueOp = orderConditionParam.valueOp,
            price = orderConditionParam.price
        )

        override fun itemViewType(): ConditionItemType = ConditionItemType.CONDITION_CELL_PRICE

        // A null price shows as an empty input rather than the text "null".
        override fun getInputCellValue(param: UIOrderConditionParam): String = param.price?.toString() ?: ""

        // Passes the readiness check below into updateBaseCurrencyValue, so prefilling depends on
        // the same price-rule, trigger-method and last-price conditions as display.
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem) = cellItem.updateBaseCurrencyValue(isReadyToDisplay(cellItem))

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) {
            param.price = newValueString.toDoubleOrNull()
        }

        override fun inputCellUnitString(): String? = null

        override fun inputCellInputType(param: UIOrderConditionParam): Int =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

        // A price alone is not enough; a trigger method must also be chosen before the cell counts
        // as filled.
        override fun isInputCellFilled(param: UIOrderConditionParam) = param.price != null && param.triggerMethodId != null

        override fun supportsMarketDataInitialValue() = true

        override fun isReadyToDisplay(item: ConditionCellItem): Boolean {
            // A failed price-rule lookup also counts as ready, so a failed lookup still lets the
            // cell display once the trigger method and the contract's market price are known.
            val hasPriceRules = item.marketDataParam.conditionPriceRuleResult?.orderRulesResponse != null || item.marketDataParam.conditionPriceRuleResult?.isFailed == true
            // Both parts are required; for example, with price rules loaded but no last price on
            // the record yet, the cell is still not ready.
            val hasTriggerMethodAndPrice = item.uiOrderConditionParam.triggerMethodId != null && Control.getInstance().getRecordByConid(item.uiOrderConditionParam.conditionCondIdEx).lastPrice() != null
            return hasPriceRules && hasTriggerMethodAndPrice
        }

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable =
            with(item) {
                // The label is rebuilt from the record on each call, so it shows whatever the
                // record holds at that moment.
                val currentRecord = Control.getInstance().getRecordByConid(uiOrderConditionParam.conditionCondIdEx)
                OrderUiUtils.buildRecordLabel(currentRecord, context)
            }
    },
    /**
     * Percent-change condition on a contract; the input can be negative or fractional and has a
     * "%" unit.
     */
    CHANGE_PERCENT("CHANGE_PCT", ResourceIds.changePercentIcon) {
        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds.changePercentRowTitle)

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds.changePercentHeader)

        // Only conidEx, valueOp and changePct are carried over.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(
            conidEx = orderConditionParam.conidEx,
            valueOp = orderConditionParam.valueOp,
            changePct = orderConditionParam.changePct,
        )

        override fun itemViewType() = ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        // The signed flag allows negative entries such as -2.5 for a drop.
        override fun inputCellInputType(param: UIOrderConditionParam) =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL

        override fun inputCellPlaceHolderText(param: UIOrderConditionParam): String? = "0.00"

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.changePercent != null

        override fun conditionCellItemInputLabel(): String? = AndroidResources.getString(StringIds.changePercentInputLabel)

        // A null changePercent becomes an empty string; otherwise NumberUtils.formatNumber decides
        // the shown text.
        override fun getInputCellValue(param: UIOrderConditionParam): String =
            NumberUtils.formatNumber(param.changePercent)?.toString() ?: ""

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) {
            param.changePercent = NumberUtils.parseNumber(newValueString)
        }

        override fun inputCellUnitString(): String? = "%"

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable =
            with(item) {
                val currentRecord = Control.getInstance().getRecordByConid(uiOrderConditionParam.conditionCondIdEx)
                OrderUiUtils.buildRecordLabel(currentRecord, context)
            }
    },

    /**
     * Volume condition with no comparison selector; the comparison always starts as ">=".
     */
    VOLUME("VOL", ResourceIds.volumeIcon) {
        override fun hasGteLteSelector() = false

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds.volumeRowTitle)

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = ">=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds.volumeHeader)

        // Only conidEx, valueOp and volume are carried over.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(
            conidEx = orderConditionParam.conidEx,
            valueOp = orderConditionParam.valueOp,
            volume = orderConditionParam.volume,
        )

        override fun itemViewType() = ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        // Plain digits only: no sign and no decimal point.
        override fun inputCellInputType(param: UIOrderConditionParam) = InputType.TYPE_CLASS_NUMBER

        override fun inputCellPlaceHolderText(param: UIOrderConditionParam) = "1"

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.volume != null

        override fun conditionCellItemInputLabel(): String? = AndroidResources.getString(StringIds.volumeInputLabel)

        // Passes IntegerRangeInputFilter the range 1 through 2147483646, so zero and negatives
        // fall outside it.
        override fun getInputCellInputFilters(uiOrderConditionParam: UIOrderConditionParam) = listOf(IntegerRangeInputFilter(1..Int.MAX_VALUE - 1))

        override fun getInputCellValue(param: UIOrderConditionParam): String = param.volume?.toString() ?: ""

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) {
            // Text that is not a whole number or is beyond Int range gives null, which leaves the
            // cell unfilled.
            param.volume = newValueString.toIntOrNull()
        }

        override fun supportsMarketDataInitialValue() = true

        // Prefills the input with the contract's current volume. It returns true only when a conid
        // exists and the record's volume text parses as an Int. For example, "12345" sets volume
        // 12345 and the input text "12345", while "12.5" or a missing volume returns false and
        // changes nothing.
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            with(cellItem) {
                val conid = uiOrderConditionParam.conditionCondIdEx ?: return false
                val currentRecord = Control.getInstance().getRecordByConid(conid)
                currentRecord.volume?.toIntOrNull()?.let { volume ->
                    uiOrderConditionParam.volume = volume
                    inputCellValueString = volume.toString()
                    return true
                }
                return false
            }
        }

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable =
            with(item) {
                // Despite its name, this value is the contract record looked up by the condition's
                // conid.
                val segoEUIWithIncreasedSize = Control.getInstance().getRecordByConid(uiOrderConditionParam.conditionCondIdEx)
                val volume = segoEUIWithIncreasedSize.volume
                // Parsing as Long lets the number take locale grouping, so "1234567" shows as
                // "1,234,567" in a US locale. Text that does not parse is shown as-is, and a
                // missing volume shows as empty.
                val volumeNumber = volume?.toLongOrNull()
                return if (volumeNumber != null) SpannableString(NumberFormat.getInstance(Locale.getDefault()).format(volumeNumber)) else SpannableString(volume ?: "")
            }
    },

    /**
     * Shortable-shares condition on a contract, taking whole-number share counts with a localized
     * unit label.
     */
    SHORTABLE_SHARES("SS", ResourceIds.shortableSharesIcon) {
        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds.shortableSharesRowTitle)

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds.shortableSharesHeader)

        // Only conidEx, valueOp and shortShares are carried over.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(
            conidEx = orderConditionParam.conidEx,
            valueOp = orderConditionParam.valueOp,
            shortShares = orderConditionParam.shortShares
        )

        override fun itemViewType() = ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        override fun inputCellInputType(param: UIOrderConditionParam) = InputType.TYPE_CLASS_NUMBER

        override fun inputCellPlaceHolderText(param: UIOrderConditionParam) = "1"

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.shortableShares != null

        override fun conditionCellItemInputLabel(): String? = AndroidResources.getString(StringIds.shortableSharesInputLabel)

        // Same range as VOLUME: 1 through 2147483646.
        override fun getInputCellInputFilters(uiOrderConditionParam: UIOrderConditionParam) = listOf(IntegerRangeInputFilter(1..Int.MAX_VALUE - 1))

        override fun getInputCellValue(param: UIOrderConditionParam): String = param.shortableShares?.toString() ?: ""

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) {
            // Non-numeric or out-of-range text stores null and leaves the cell unfilled.
            param.shortableShares = newValueString.toIntOrNull()
        }

        override fun inputCellUnitString(): String? {
            return AndroidResources.getString(StringIds.shortableSharesUnit)
        }

        override fun supportsMarketDataInitialValue() = true

        // Copies the record's shortableShares straight into the param with no parsing. It returns
        // false when there is no conid or the record has no value.
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            with(cellItem) {
                val conid = uiOrderConditionParam.conditionCondIdEx ?: return false
                val currentRecord = Control.getInstance().getRecordByConid(conid)
                currentRecord.shortableShares?.let { shortableShares ->
                    uiOrderConditionParam.shortableShares = shortableShares
                    inputCellValueString = shortableShares.toString()
                    return true
                }
                return false
            }
        }

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable =
            with(item) {
                // Starts empty, so a record without shortableShares yields an empty label.
                val spannableStringBuilder = SpannableStringBuilder("")
                val currentRecord = Control.getInstance().getRecordByConid(uiOrderConditionParam.conditionCondIdEx)
                currentRecord.shortableShares?.let {
                    // For example, 25000 becomes "25,000" in a US locale, then a space and the
                    // unit string from inputCellUnitString.
                    val sharesAsText = NumberFormat.getInstance(Locale.getDefault()).format(it)
                    spannableStringBuilder.append(sharesAsText)
                    spannableStringBuilder.append(" ")
                    spannableStringBuilder.append(inputCellUnitString())
                }
                return spannableStringBuilder
            }
    },

    /**
     * Fee-rate condition on a contract; the percent can be signed and fractional.
     */
    FEE_RATE("FR", ResourceIds.feeRateIcon) {
        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds.feeRateRowTitle)

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds.feeRateHeader)

        // Only conidEx, valueOp and feeRatePct are carried over.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(
            conidEx = orderConditionParam.conidEx,
            valueOp = orderConditionParam.valueOp,
            feeRatePct = orderConditionParam.feeRatePct,
        )

        override fun itemViewType() = ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        override fun inputCellInputType(param: UIOrderConditionParam) =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL

        override fun inputCellPlaceHolderText(param: UIOrderConditionParam): String? = "0.00"

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.feeRatePercent != null

        override fun conditionCellItemInputLabel(): String? = AndroidResources.getString(StringIds.feeRateInputLabel)

        override fun getInputCellValue(param: UIOrderConditionParam): String = NumberUtils.formatNumber(param.feeRatePercent)?.toString() ?: ""

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) {
            param.feeRatePercent = NumberUtils.parseNumber(newValueString)
        }

        override fun inputCellUnitString(): String? = "%"

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable =
            with(item) {
                val currentRecord = Control.getInstance().getRecordByConid(uiOrderConditionParam.conditionCondIdEx)
                // The record's fee-rate text is shown unformatted; null shows as empty.
                SpannableString(currentRecord.feeRate ?: "")
            }
    },

    /**
     * Condition on trades of an instrument. It has no comparison selector and no valueOp, and the
     * exchange starts as "ANY".
     */
    INSTRUMENTS_TRADED("INST_TRADED", ResourceIds.instrumentsTradedIcon) {
        override fun hasGteLteSelector() = false

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds.instrumentsTradedRowTitle)

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(contractTimeZoneString = contractTimeZoneString, tradeExchange = "ANY")

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds.instrumentsTradedHeader)

        // Only the trade symbol, exchange and security type are copied; no conidEx or valueOp is
        // kept.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(
            tradeSymbol = orderConditionParam.tradeSymbol,
            tradeExchange = orderConditionParam.tradeExchange,
            tradeSecType = orderConditionParam.tradeSecType
        )

        override fun itemViewType() = ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED
    },
    /**
     * Account daily P&L condition. It needs no contract search, and its numbers come from the
     * cell's marketDataParam rather than a Control record.
     */
    DAILY_PNL("DAILY_PNL", ResourceIds.dailyPnlIcon) {
        override fun toolSearchRequired() = false

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds.dailyPnlRowTitle)

        override fun getConditionUnitStringSource() = ConditionUnitStringSource.MARKET_DATA

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds.dailyPnlHeader)

        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(
            valueOp = orderConditionParam.valueOp,
            dailyPnl = orderConditionParam.dailyPnl,
        )

        override fun itemViewType() = ConditionItemType.CONDITION_CELL_USER_METRICS

        override fun userMetricsHintText(): String? = AndroidResources.getString(StringIds.dailyPnlHint)

        // Only the "<=" side allows a minus sign, so losses are entered as negatives and gains as
        // plain positives.
        override fun inputCellInputType(param: UIOrderConditionParam) =
            if (param.valueOp == "<=") InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED else InputType.TYPE_CLASS_NUMBER

        // The placeholder follows the same sign rule: "-1" for "<=" and "1" for ">=".
        override fun inputCellPlaceHolderText(param: UIOrderConditionParam) = if (param.valueOp == "<=") "-1" else "1"

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.dailyPnl != null

        // Flips the sign of the entered value so it matches the newly selected comparison
        override fun changeConditionCellItemBasedOnNewSelectorValue(conditionCellItem: ConditionCellItem, hasSelectedLte: Boolean): ConditionCellItem =
            with(conditionCellItem) {
                // With no value stored there is nothing to flip, so only the input text is
                // cleared.
                val dailyPnl = uiOrderConditionParam.dailyPnl ?: run {
                    inputCellValueString = ""
                    return conditionCellItem
                }
                // A value whose sign already matches the selection is kept; for example, -500 with
                // "<=" selected is unchanged.
                if (hasSelectedLte && dailyPnl < 0 || !hasSelectedLte && dailyPnl > 0) return conditionCellItem
                // Negating Int.MIN_VALUE would overflow back to itself, so it maps to
                // Int.MAX_VALUE instead. For example, -500 becomes 500 when ">=" is chosen. Zero
                // matches neither test and stays 0.
                val newDailyPnl = if (dailyPnl == Int.MIN_VALUE) Int.MAX_VALUE else -dailyPnl
                uiOrderConditionParam.dailyPnl = newDailyPnl
                inputCellValueString = newDailyPnl.toString()
                return conditionCellItem
            }

        // The range follows the comparison: Int.MIN_VALUE..-1 for "<=" and 1..Int.MAX_VALUE
        // otherwise, so zero is in neither range.
        override fun getInputCellInputFilters(uiOrderConditionParam: UIOrderConditionParam): List<InputFilter> =
            listOf(IntegerRangeInputFilter(if (uiOrderConditionParam.valueOp == "<=") Int.MIN_VALUE..-1 else 1..Int.MAX_VALUE))

        override fun getInputCellValue(param: UIOrderConditionParam): String = param.dailyPnl?.toString() ?: ""

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) {
            // A lone "-" or any non-integer text stores null.
            param.dailyPnl = newValueString.toIntOrNull()
        }

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable =
            with(item) {
                // Both the absolute and percent daily P&L come from marketDataParam, not from a
                // contract record.
                OrderUiUtils.buildPriceSpan(context, marketDataParam.dailyPnl, marketDataParam.dailyPnlPercent)
            }
    },

    /**
     * Account margin-cushion condition with no contract search, taking a whole percent.
     */
    MARGIN_CUSHION("MARGIN_C", ResourceIds.marginCushionIcon) {
        override fun toolSearchRequired() = false

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds.marginCushionRowTitle)

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds.marginCushionHeader)

        // Only valueOp and marginCushionPct are carried over.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(
            valueOp = orderConditionParam.valueOp,
            marginCushionPct = orderConditionParam.marginCushionPct,
        )

        override fun itemViewType() = ConditionItemType.CONDITION_CELL_USER_METRICS

        override fun inputCellInputType(param: UIOrderConditionParam) = InputType.TYPE_CLASS_NUMBER

        override fun inputCellPlaceHolderText(param: UIOrderConditionParam) = "1"

        override fun inputCellUnitString(): String? = "%"

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.marginCushionPercent != null

        // Only whole percents from 1 to 99 are in range, so 0 and 100 are outside it.
        override fun getInputCellInputFilters(uiOrderConditionParam: UIOrderConditionParam): List<InputFilter> = listOf(IntegerRangeInputFilter(1..99))

        override fun getInputCellValue(param: UIOrderConditionParam): String = param.marginCushionPercent?.toString() ?: ""

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) {
            param.marginCushionPercent = newValueString.toIntOrNull()
        }

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable =
            with(item) {
                // The cushion text from marketDataParam is shown as-is; null shows as empty.
                return SpannableString(marketDataParam.marginCushion ?: "")
            }
    },

    /**
     * Date-and-time condition with no contract and no comparison selector; the comparison starts
     * as "<=".
     */
    DATE_TIME("DATETIME", ResourceIds.dateTimeIcon) {
        override fun toolSearchRequired() = false

        override fun hasGteLteSelector() = false

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds.dateTimeRowTitle)

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UIOrderConditionParam {
            // ZoneId.of throws a DateTimeException if contractTimeZoneString is not a valid zone
            // ID, so callers must pass a real zone.
            val timeZone = ZoneId.of(contractTimeZoneString)
            // Date and time are read in the contract's zone, not the device's, so the prefill is
            // based on the exchange's local clock.
            val currentDate = LocalDate.now(timeZone)
            val currentTime = LocalTime.now(timeZone)
            val currentDateTime = ZonedDateTime.of(currentDate, currentTime, timeZone).toLocalDateTime()

            // The prefill is tomorrow at 12:00 in the contract's zone; for example, at 23:30 on a
            // Monday there, it proposes Tuesday 12:00.
            val prefilledDate = currentDateTime.plusDays(1).toLocalDate()
            val prefilledTime = LocalTime.NOON

            return UIOrderConditionParam(
                valueOp = "<=",
                date = prefilledDate,
                time = prefilledTime,
                contractTimeZoneString = contractTimeZoneString
            )
        }

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds.dateTimeHeader)

        // Only valueOp and utcEpochMillis are carried over; the separate date and time fields of
        // the UI param are not part of the result.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(
            valueOp = orderConditionParam.valueOp,
            utcEpochMillis = orderConditionParam.utcEpochMillis,
        )

        override fun itemViewType() = ConditionItemType.CONDITION_CELL_DATE_TIME

        // Both a date and a time must be set; there is no typed input cell to check.
        override fun isInputCellFilled(param: UIOrderConditionParam) = param.date != null && param.time != null
    };

    override fun iconResId() = iconResId

    override fun key() = key

    /**
     * values() returns a new array on each call, and the lookup scans all nine constants in order.
     * Keys are distinct, so at most one can match.
     */
    companion object {
        // Falls back to LAST_PRICE when no type has the given key
        fun findByKey(key: String) = values().firstOrNull { it.key() == key } ?: LAST_PRICE
    }
}
