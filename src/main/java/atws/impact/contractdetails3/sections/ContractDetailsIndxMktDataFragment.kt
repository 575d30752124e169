/*
 * Fills the market data section for an index contract: high, low, 52-week high and low, implied
 * volatility and historical volatility as text, plus two range bands for today and for 52 weeks.
 * getRowFlags requests exactly the fields that updateMarketData reads from the record. onViewReady
 * looks up the views once, and each update writes only the fields that arrived non-empty.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.impact.contractdetails3.components.HighLowTodayBand
import atws.shared.activity.base.BaseSubscription
import app.contracts.SecurityType
import control.Record
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import resources.StringResources
import app.logging.StringUtils

class ContractDetailsIndxMktDataFragment : BaseMarketDataFragment<BaseSubscription>() {
    private var highView: TextView? = null
    private var lowView: TextView? = null
    private var low2View: TextView? = null
    private var high2View: TextView? = null
    private var ivView: TextView? = null
    private var histVolatView: TextView? = null
    private var todayBand: HighLowTodayBand? = null
    private var weeksBand: HighLowTodayBand? = null

    override fun getLayoutResId(): Int = R.layout.contract_details_3_mkt_data_ind

    /**
     * Shared by every instance through the companion object.
     */
    override fun getRowFlags(): FlagSet? = marketDataFlags

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        lowView = view.findViewById(R.id.low)
        highView = view.findViewById(R.id.high)
        low2View = view.findViewById(R.id.low2)
        high2View = view.findViewById(R.id.high2)
        ivView = view.findViewById(R.id.iv)
        histVolatView = view.findViewById(R.id.histVolat)
        todayBand = view.findViewById(R.id.highLow_today)
        weeksBand = view.findViewById(R.id.highLow_52weeks)
    }

    /**
     * Market data is hidden unless orderSide equals SecurityType.INDEX.
     */
    override fun isMarketDataHidden(): Boolean = orderSide != SecurityType.INDEX

    override fun updateMarketData(record: Record) {
        record.histVolat().let {
            // An empty value leaves the previous text unchanged instead of blanking it.
            if (StringUtils.isNotEmpty(it)) histVolatView?.text = it
        }
        record.iv().let {
            if (StringUtils.isNotEmpty(it)) ivView?.text = it
        }
        val hightStr = record.high()
        val high = if (StringUtils.isNotEmpty(hightStr)) {
            highView?.text = hightStr
            parsePrice(hightStr)
        } else {
            // A missing high becomes Double.MAX_VALUE and the high view keeps its old text; the
            // same rule applies to low, high52 and low52.
            Double.MAX_VALUE
        }
        val lowStr = record.low()
        val low = if (StringUtils.isNotEmpty(lowStr)) {
            lowView?.text = lowStr
            parsePrice(lowStr)
        } else {
            Double.MAX_VALUE
        }
        val openStr = record.open()
        val lastStr = record.last()
        val open = parsePrice(openStr)
        val last = parsePrice(lastStr)
        // Labels are formatted only for non-empty strings and are null otherwise, while open and
        // last are parsed unconditionally.
        val lastStrFmt = if (StringUtils.isNotEmpty(lastStr)) StringResources.getFormattedString(R.string.IMPACT_LAST_0, lastStr) else null
        val openStrFmt = if (StringUtils.isNotEmpty(openStr)) StringResources.getFormattedString(R.string.IMPACT_OPEN_0, openStr) else null
        // The today band gets low, high, open and last, with last passed twice; last and open each
        // carry a formatted label, and the title is TODAY.
        todayBand?.setRange(low, high, open, last, last, lastStrFmt, open, openStrFmt, false, StringResources.getString(R.string.TODAY))

        val open52 = parsePrice(record.weekOpen())
        val high52Str = record.high52()
        val high52 = if (StringUtils.isNotEmpty(high52Str)) {
            high2View?.text = high52Str
            parsePrice(high52Str)
        } else {
            Double.MAX_VALUE
        }
        val low52Str = record.low52()
        val low52 = if (StringUtils.isNotEmpty(low52Str)) {
            low2View?.text = low52Str
            parsePrice(low52Str)
        } else {
            Double.MAX_VALUE
        }
        // The 52-week band gets today's high and last as its marker values, with no labels and
        // Double.MAX_VALUE in the seventh argument.
        weeksBand?.setRange(low52, high52, open52, high, last, null, Double.MAX_VALUE, null, false, StringResources.getString(R.string.IMPACT_WEEKS_52))
    }

    override fun getSubscriptionName(): String = "ContractDetailsIndxMktDataFragment"

    companion object {
        private val marketDataFlags: FlagSet = FlagSet(
            MarketDataField.HIGH,
            MarketDataField.LOW,
            MarketDataField.HIGH_52_WEEKS,
            MarketDataField.LOW_52_WEEKS,
            MarketDataField.IMPLIED_VOLATILITY,
            MarketDataField.HISTORICAL_VOLATILITY,
            MarketDataField.OPEN,
            MarketDataField.WEEK_OPEN,
            MarketDataField.LAST
        )
    }
}
