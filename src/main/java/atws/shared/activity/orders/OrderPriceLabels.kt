/*
 * Fills the profit, loss and break-even labels and an optional hint row of an order panel for an
 * event contract, and checks prices against an allowed range. setOrderRules stores the
 * OrderRulesResponse and, when it carries ruleData presets, builds a PriceRangeFormatter that
 * holds the min and max price, decimals, payout and currency pattern. refreshLabels combines
 * computeTargetValue, the last price, that payout and the order conditions into three values and
 * writes them through the formatter, or a dash when a value is not valid. rangeMessage and
 * isWithinRange test prices against the same formatter.
 */
package atws.shared.activity.orders

import resources.StringResources
import android.text.Html
import android.view.View
import android.widget.TextView
import app.logging.StringUtils
import app.resources.ColorIds
import app.resources.StringIds
import app.resources.ViewIds
import atws.shared.util.BaseUIUtil
import control.ContractQuote
import control.EventContractData
import orders.OrderPresets
import orders.OrderRulesResponse
import orders.OrderTypeToken
import utils.CommonUtils2
import utils.NumberUtils

open class OrderPriceLabels(
    private val orderParam: PriceLimitValidator,
    val contextProvider: OrderEntryDataSource
) {

    /**
     * Holds the last rules passed to setOrderRules. While it is null the hint is not shown and
     * every price parse falls back to Double.MAX_VALUE.
     */
    private var orderRules: OrderRulesResponse? = null
    /**
     * Readable from outside; it is replaced only by setOrderRules, and only when the rules carry
     * ruleData.
     */
    var priceRange: PriceRangeFormatter? = null
        private set

    /**
     * Unlike the other labels this is a var, so setProfitLabel can send profit output to another
     * TextView; any of these views is null when the layout lacks it.
     */
    private var profitLabel: TextView? = contextProvider.findViewById<TextView>(ViewIds.profit_value)
    private val lossLabel: TextView? = contextProvider.findViewById<TextView>(ViewIds.loss_value)
    private val breakEvenLabel: TextView? = contextProvider.findViewById<TextView>(ViewIds.break_even_value)
    private val detailsRow: View? = contextProvider.findViewById<View>(ViewIds.details_row)
    private val hintRow: View? = contextProvider.findViewById<View>(ViewIds.hint_row)
    private val hintText: TextView? = contextProvider.findViewById<TextView>(ViewIds.hint_text)

    /**
     * Theme colors are resolved once, at construction, against contextProvider.container; only the
     * loss label uses them.
     */
    private val positiveColor = BaseUIUtil.getThemeColorForView(contextProvider.container, ColorIds.positive_color)
    private val negativeColor = BaseUIUtil.getThemeColorForView(contextProvider.container, ColorIds.negative_color)
    private val neutralColor = BaseUIUtil.getThemeColorForView(contextProvider.container, ColorIds.neutral_color)

    init {
        // Tapping the hint row shows the rules' displaySuffix as an HTML tooltip.
        hintRow?.setOnClickListener { showFootnote(it) }
        // The ready caption is set only if the data source is ready at construction time; it is
        // not updated later.
        if (contextProvider.isReady()) {
            contextProvider.findViewById<TextView>(ViewIds.ready_caption)?.let {
                it.text = StringResources.getString(
                    StringIds.ready_caption
                )
            }
        }
    }

    /**
     * Hiding is unconditional. Showing needs rules with a non-empty displayPrefix; otherwise the
     * text and visibility are left as they were.
     */
    fun toggleHintVisibility(hide: Boolean) {
        if (hide) {
            hintText?.visibility = View.GONE
        } else {
            orderRules?.let { rules ->
                val prefix = rules.displayPrefix
                if (StringUtils.isNotEmpty(prefix)) {
                    hintText?.text = prefix
                    hintText?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Returns the effective price. A buy with a valid ask uses the ask when the order is a market
     * order, or a limit priced above the ask. A sell with a valid bid uses the bid when the order
     * is a market order, or a limit priced below the bid. Otherwise it returns the limit price
     * (0.0 if unset), or Double.MAX_VALUE for other order types.
     */
    fun computeTargetValue(): Double {
        val record = contextProvider.getResolvedRecord()
        val priceRule = orderRules?.priceRules
        val quote: ContractQuote? = contextProvider.getRecord()?.contractQuote()
        // The quote side comes from record.eventSide(), where YES selects the yes quotes and
        // anything else the no quotes. The order side ('B'/'S') comes separately from
        // contextProvider.getSide().
        val isBuy = StringUtils.areEqual(record?.eventSide(), EventContractData.Side.YES)
        val isLimit = StringUtils.areEqual(contextProvider.getRules()?.orderType, OrderTypeToken.LIMIT)
        val isMarket = StringUtils.areEqual(contextProvider.getRules()?.orderType, OrderTypeToken.MARKET)
        val askPrice = priceRule?.parse(if (isBuy) quote?.yesAsk else quote?.noAsk)?.value ?: Double.MAX_VALUE
        val bidPrice = priceRule?.parse(if (isBuy) quote?.yesBid else quote?.noBid)?.value ?: Double.MAX_VALUE
        // Example: a buy limit at 0.60 against a yes ask of 0.55 returns 0.55; a limit at 0.50
        // returns 0.50.
        val currentPrice = if (isLimit) orderParam.getValue() ?: 0.0 else Double.MAX_VALUE
        val side = contextProvider.getSide()

        return when {
            (StringUtils.areEqual('B', side) && CommonUtils2.isValidDouble(askPrice) && (isMarket || (isLimit && (currentPrice
                    > askPrice)))) -> askPrice

            (StringUtils.areEqual('S', side) && CommonUtils2.isValidDouble(bidPrice) && (isMarket || (isLimit && (currentPrice
                    < bidPrice)))) -> bidPrice

            else -> currentPrice
        }
    }

    /**
     * All three values start at Double.MAX_VALUE. They are computed only when the entered and
     * target prices pass orderParam.isValid, lastPrice is valid and neither zero nor
     * Double.MAX_VALUE, and the payout is valid.
     */
    fun refreshLabels() {
        val lastPrice = contextProvider.getLastPrice() ?: Double.MAX_VALUE
        val maxEarnings = priceRange?.payout ?: Double.MAX_VALUE
        val targetValue = computeTargetValue()
        val currentValue = orderParam.getValue()
        var profitValue = Double.MAX_VALUE
        var lossValue = Double.MAX_VALUE
        var breakEvenValue = Double.MAX_VALUE

        if (currentValue != null && orderParam.isValid(currentValue) && orderParam.isValid(targetValue) && CommonUtils2.isValidDouble(
                lastPrice
            ) && !CommonUtils2.isZeroOrMaxValue(lastPrice) && CommonUtils2.isValidDouble(maxEarnings)
        ) {
            // Break-even and profit start as lastPrice × target; a last price of 10 and a target
            // of 0.40 give 4.0.
            breakEvenValue = lastPrice * targetValue
            profitValue = breakEvenValue

            if (!contextProvider.isReady()) {
                // When not ready, loss is lastPrice × (payout − target); with a payout of 1.0 the
                // example gives 10 × 0.60 = 6.0.
                lossValue = lastPrice * (maxEarnings - targetValue)
                profitValue = breakEvenValue
                breakEvenValue = profitValue
            } else {
                // When ready, break-even is cleared, and loss needs both a valid position price
                // and a valid market value from the order conditions; without them loss is cleared
                // too.
                val conditions = contextProvider.getOrderConditions()
                val position = contextProvider.getPrice(conditions?.position)
                val priceRule = orderRules?.priceRules
                val marketValue = priceRule?.parse(conditions?.marketValue)?.value
                    ?: Double.MAX_VALUE

                if (CommonUtils2.isValidDouble(position) && CommonUtils2.isValidDouble(marketValue)) {
                    // The smaller of last price and position scales the loss. Open records
                    // subtract target and market value from the payout; others take target minus
                    // market value. With last 10, position 8, payout 1.0, target 0.40 and market
                    // 0.30, an open record gives 8 × 0.30 = 2.4, otherwise 8 × 0.10 = 0.8.
                    val effectivePrice = if (lastPrice > position) position else lastPrice
                    lossValue = if (contextProvider.getRecord()?.openFlag == true) {
                            effectivePrice * (maxEarnings - targetValue - marketValue)
                        } else {
                            effectivePrice * (targetValue - marketValue)
                        }
                    profitValue = breakEvenValue
                    breakEvenValue = Double.MAX_VALUE
                } else {
                    lossValue = Double.MAX_VALUE
                    profitValue = breakEvenValue
                    breakEvenValue = Double.MAX_VALUE
                }
            }
        }

        // Each label shows emptyValue when its value fails CommonUtils2.isValidDouble, and
        // otherwise the value formatted by priceRange.format2.
        profitLabel?.text =
            if (CommonUtils2.isValidDouble(profitValue)) priceRange!!.format2(profitValue) else emptyValue
        lossLabel?.text = if (CommonUtils2.isValidDouble(lossValue)) priceRange!!.format2(lossValue) else emptyValue
        breakEvenLabel?.text =
            if (CommonUtils2.isValidDouble(breakEvenValue)) priceRange!!.format2(breakEvenValue) else emptyValue
        // The loss is colored only in ready mode: neutral for zero or Double.MAX_VALUE, positive
        // above zero, negative below.
        if (contextProvider.isReady()) {
            lossLabel?.setTextColor(
                if (CommonUtils2.isZeroOrMaxValue(lossValue)) {
                    neutralColor
                } else if (lossValue > 0.0) positiveColor else negativeColor
            )
        }
        // The details row is visible only while the data source is not ready.
        BaseUIUtil.setVisibleOrGone(detailsRow, !contextProvider.isReady())
    }

    /**
     * A null point counts as out of range, so it also gets the hint while a formatter exists.
     */
    fun rangeMessage(point: Double?): String? =
        if (!isWithinRange(point) && (priceRange != null)) {
            StringResources.getFormattedString(StringIds.price_range_hint, priceRange!!.minPrice, priceRange!!.maxPrice)
        } else null

    /**
     * Without a formatter every value passes, null included. With one, null fails, and a value
     * must lie within [minPrice, maxPrice] with no more decimals than allowed; for a range of 0.01
     * to 0.99, 0.5 passes and 1.0 fails.
     */
    fun isWithinRange(value: Double?): Boolean {
        val range = priceRange ?: return true
        return value?.let {
            !(it < range.minPrice || it > range.maxPrice || NumberUtils.decimalCount(it) > (range.decimals))
        } ?: false
    }

    fun setOrderRules(value: OrderRulesResponse?) {
        this.orderRules = value
        // an existing formatter is kept when the new rules carry no presets
        value?.ruleData?.let { priceRange = PriceRangeFormatter(value, it) }
        // The hint row is shown only when the rules carry a non-empty displaySuffix; null rules
        // hide it.
        hintRow?.let {
            BaseUIUtil.setVisibleOrGone(it, !value?.displaySuffix.isNullOrEmpty())
        }
    }

    fun setProfitLabel(label: TextView?) {
        profitLabel = label
    }

    private fun showFootnote(view: View) {
        BaseUIUtil.showTooltip(hintRow, Html.fromHtml(orderRules?.displaySuffix, 0))
    }

    /**
     * Supplies the entered price and judges prices; refreshLabels applies isValid to both the
     * entered value and the target value.
     */
    interface PriceLimitValidator {
        fun getValue(): Double?
        fun isValid(value: Double?): Boolean
    }

    /**
     * All values are read once from the rules and presets at construction, so later changes to
     * either object do not show here.
     */
    class PriceRangeFormatter(orderRulesResponse: OrderRulesResponse, orderPresets: OrderPresets) {
        val minPrice: Double = orderPresets.minPrice().toDouble()
        val maxPrice: Double = orderPresets.maxPrice().toDouble()
        val decimals: Int = orderRulesResponse.priceRules.decimals
        val payout: Double = orderPresets.ecPayout().toDouble()
        /**
         * USD prices get a leading dollar sign, as in "$0.40"; other unit names follow the number,
         * as in "0.40 EUR".
         */
        private val pricePattern = if ("USD" == orderRulesResponse.unitName) "$%s" else "%s ${orderRulesResponse.unitName}"
        /**
         * The fraction digits are fixed to decimals, so with 2 decimals 0.4 formats as 0.40.
         */
        private val formatter = NumberUtils.newDecimalFormat().apply {
            maximumFractionDigits = decimals
            minimumFractionDigits = decimals
        }

        fun format2(value: Double): CharSequence {
            val formatted = String.format(pricePattern, formatter.format(value))
            return BaseUIUtil.forceLTRTextDirection(formatted)
        }
    }

    companion object {
        /**
         * Shown in any label whose value is not valid.
         */
        private const val emptyValue = "—"
    }
}
