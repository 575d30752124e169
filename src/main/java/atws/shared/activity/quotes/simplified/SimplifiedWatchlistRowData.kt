package atws.shared.activity.quotes.simplified

import atws.shared.chart.sparkline.SparklineChartData
import atws.shared.util.BaseUIUtil
import app.contracts.SecurityType
import control.EventContractData
import control.Record
import java.util.UUID
import app.logging.StringUtils
import watchlist.LogoData
import watchlist.Metrics

/**
 * Each update returns a copy, so a changed row never equals the old one.
 */
data class SimplifiedWatchlistRowData(
    private val rowId: String,
    val logoData: LogoData,
    val instrumentDescription: InstrumentDescription,
    val sparkChart: SparklineChartData?,
    val metrics: Metrics,
    val mktDataShowMode: Int
) : ISimplifiedWatchlistItem {

    override fun getId() = rowId

    override fun getItemType() = ISimplifiedWatchlistItem.ItemType.CONTRACT

    /**
     * Returns a copy of the description with the contract fields taken from the record
     */
    fun updateDescription(description: InstrumentDescription, r: Record): InstrumentDescription {
        // Position and showZigZagIcon are kept from the given description. Only the contract
        // fields are taken from the record.
        return description.copy(
            symbol = SimplifiedWatchlistRowData.getSymbolLabel(r),
            companyName = SimplifiedWatchlistRowData.getDisplayLabel(r),
            secType = SecurityType.get(r.secType()),
            exchange = r.exchange(),
            primaryExchange = r.primaryExchange(),
            directedExchange = r.directedExchange(),
            extPosHolder = r.extPosHolder(),
            eventSide = EventContractData.Side.side(r.eventSide()),
        )
    }

    /**
     * Clears prices, position, icon and sparkline. It keeps id, logo and contract fields, and
     * resets mode to 3 as create does.
     */
    fun cleared(): SimplifiedWatchlistRowData {
        return copy(
            instrumentDescription = instrumentDescription.copy(
                position = null,
                showZigZagIcon = false,
            ),
            sparkChart = null,
            metrics = metrics.copy(
                bid = null,
                ask = null,
                last = null,
                net = null,
                pct = null,
            ),
            mktDataShowMode = 3
        )
    }

    fun fromRecord(record: Record): SimplifiedWatchlistRowData {
        return copy(
            instrumentDescription = InstrumentDescription.fromRecord(record),
            sparkChart = if (record.hasSparkline()) record.sparkline() else SparklineChartData.empty(),
            metrics = Metrics(
                bid = record.bid,
                ask = record.ask,
                last = record.last,
                net = record.net(),
                pct = record.pct()
            ),
            mktDataShowMode = BaseUIUtil.getMktDataShowModeForRecord(record, record.mktDataAvailability(), false)
        )
    }

    /**
     * Update the row with the values from the sorting snapshot record
     */
    fun withSortingSnapshot(sortingSnapshotRecord: Record): SimplifiedWatchlistRowData {
        // Only the contract fields change. Metrics, sparkline, position and mode stay as they
        // were.
        return copy(
            instrumentDescription = updateDescription(
                description = instrumentDescription,
                r = sortingSnapshotRecord
            ),
        )
    }


    /** The row shows the contract fields of the live record again, not the sorting snapshot's. */
    fun withoutSortingSnapshot(): SimplifiedWatchlistRowData =
        withSortingSnapshot(control.Control.instance().getRecordByConid(rowId))

    companion object {
        fun create(id: String, secType: SecurityType, colorMode: Int): SimplifiedWatchlistRowData = SimplifiedWatchlistRowData(
            rowId = id,
            logoData = LogoData(colorMode, secType, UUID.randomUUID().toString()),
            instrumentDescription = InstrumentDescription.empty(),
            sparkChart = null,
            metrics = Metrics(),
            mktDataShowMode = 3,
        )

        /**
         *    Contract label depending on contract type:
         *       - Event contract: event title
         *       - Future: Symbol • LocalSymbol
         *       - Trading sessions: Company Name
         *       - Commodity: LocalSymbol • Company Name
         *       - Untradable: LocalSymbol
         *       - Everything else - Company Name
         *       In case of Company Name is not available - fallback to Symbol
         */
        fun getDisplayLabel(r: Record): String? {
            // Checks run in order and the first match wins. Only the last branch falls back to the
            // symbol when the company name has no text.
            return if (r.isEventContract()) r.eventContractData()?.title
            else if (SecurityType.isFutureCode(r.secType())) "${r.symbol()} • ${r.localSymbol()}"
            else if (StringUtils.hasText(r.exchangeInfo().tradingSessions)) r.companyName()
            else if (SecurityType.COMMODITY.code == r.secType()) "${r.localSymbol()} • ${r.companyName()}"
            else if (SecurityType.isUntradable(r.secTypeObj())) r.localSymbol()
            else r.companyName().let { if (StringUtils.hasText(it)) it else r.symbol() }
        }

        /**
         *    Symbol label: underlying symbol, or the contract symbol when there is none, then by contract type:
         *       - Stock: Symbol when available
         *       - Combo: label followed by the combo description
         *       - CFD, Forex: Symbol
         */
        fun getSymbolLabel(r: Record): String? {
            // Starts from the underlying, else the contract symbol. Stock, combo, CFD and forex
            // then adjust it.
            var symbol: String? = r.underlyingInfo()?.underlying ?: r.contractSymbol()
            val secType: SecurityType = r.secTypeObj()
            if (secType == SecurityType.STOCK) {
                // A stock keeps the starting symbol when its own symbol is null.
                if (r.symbol() != null) symbol = r.symbol()
            } else if (secType == SecurityType.BAG) {
                // Appends the combo description after a space: "ABC" and "X" give "ABC X".
                symbol = "$symbol ${StringUtils.toText(r.comboDescription())}"
            } else if (secType == SecurityType.CFD || secType == SecurityType.FOREX) {
                // CFD and forex take the record symbol even when it is null.
                symbol = r.symbol()
            }
            return symbol
        }
    }
}
