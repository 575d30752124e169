/*
 * Builds the display rows of a trade list, either from one service trade or by merging several
 * rows into a partial-fill group header. fromTradeData turns an AggTrade into display-ready text,
 * color, price and time fields. aggregate takes rows built that way and sums their sizes, amounts,
 * commission and realized P&L into one row with isPartialFillHeader set. Fields the header cannot
 * sum, such as symbol, side text and time, are copied from the first row passed in.
 */
package atws.activity.trades.unlimited

import app.contracts.SecurityType
import atws.app.R
import atws.shared.util.WeightedAverage
import resources.StringResources
import utils.DateUtils2
import utils.NumberUtils
import utils.OrderUiUtils
import ws.services.AggTradeDataService

/**
 * Immutable data class, so equality and copy cover every constructor field; id stays private and
 * is exposed only through getId.
 */
data class UnlimitedTradeItem(
    private val id: String,
    val symbol: String,
    val secType: SecurityType,
    val exchange: String?,
    val contractDescription: String?,
    val tradeCodes: List<String>,
    val extPosHolder: String?,
    val companyName: String?,
    val tradeActionText: String,
    val tradeSize: Double,
    val priceDecimalDigits: Int,
    val sideColorAttr: Int,
    val orderDescription: String?,
    val formattedFillPrice: CharSequence,
    val fillPrice: Double,
    val netAmount: Double,
    val tradeCurrency: String?,
    val tradeCommission: Double,
    val timeMillis: Long,
    val timeString: String,
    val dateString: String,
    val realizedPnl: Double,
    val isPartOfPartialFillTradeGroup: Boolean,
    val isPartialFillHeader: Boolean,
    val isHeaderExpanded: Boolean,
    val isEventContract: Boolean,
) : IUnlimitedTradeItem {

    override fun getId(): String = id

    override fun getItemType(): IUnlimitedTradeItem.ItemType = IUnlimitedTradeItem.ItemType.TRADE

    companion object {
        /**
         * Merges group rows into one header row with the given id. The list must not be empty,
         * since trades[0] throws IndexOutOfBoundsException otherwise. The header is never marked
         * as part of a group itself.
         */
        fun aggregate(
            trades: List<UnlimitedTradeItem>,
            tradeId: String,
            isHeaderExpanded: Boolean,
            dateString: String,
        ): UnlimitedTradeItem {
            val exchanges = HashSet<String>()
            val tradeCodes = HashSet<String>()
            var extPosHolder: String? = null
            var tradeSize = 0.0
            var netAmount = 0.0
            var tradeCommission = 0.0
            var realizedPnl = 0.0
            val fillPriceAverage = WeightedAverage()
            var priceDecimalDigits = 0
            for (trade in trades) {
                // Null exchanges are skipped; if every row has none, the header's exchange is
                // null.
                trade.exchange?.let { exchanges.add(it) }
                tradeCodes.addAll(trade.tradeCodes)
                // The first non-null holder wins, and holders on later rows are ignored even if
                // they differ.
                trade.extPosHolder?.takeIf { extPosHolder == null }?.let { extPosHolder = it }
                tradeSize += trade.tradeSize
                // Each fill price is weighted by its own size, so fills of 100 at 10.0 and 300 at
                // 10.2 average to 10.15.
                fillPriceAverage.add(trade.fillPrice, trade.tradeSize)
                tradeCommission += trade.tradeCommission
                realizedPnl += trade.realizedPnl
                netAmount += trade.netAmount
                // Keeps the largest digit count across rows, so rows with 2 and 4 digits format
                // the average with up to 5.
                if (trade.priceDecimalDigits > priceDecimalDigits) {
                    priceDecimalDigits = trade.priceDecimalDigits
                }
            }
            // Shows one exchange plus a count of the rest, e.g. three distinct exchanges give
            // "X+2". HashSet order is unspecified, so which exchange comes first is not tied to
            // row order.
            val exchange = if (exchanges.isNotEmpty()) {
                exchanges.elementAt(0) + if (exchanges.size > 1) "+" + (exchanges.size - 1) else ""
            } else {
                null
            }
            // Inside run, the locals and parameters named like the row's properties (tradeSize,
            // netAmount, exchange, dateString and so on) take precedence over trades[0]. Only
            // names without a local counterpart, and the explicit this.priceDecimalDigits, come
            // from the first row.
            return trades[0].run {
                UnlimitedTradeItem(
                    id = tradeId,
                    symbol = symbol,
                    secType = secType,
                    exchange = exchange,
                    contractDescription = contractDescription,
                    tradeCodes = tradeCodes.toList(),
                    extPosHolder = extPosHolder,
                    companyName = companyName,
                    tradeActionText = tradeActionText,
                    tradeSize = tradeSize,
                    priceDecimalDigits = this.priceDecimalDigits,
                    sideColorAttr = sideColorAttr,
                    orderDescription = orderDescription,
                    // the header shows the size-weighted average price with one extra decimal digit
                    formattedFillPrice = NumberUtils.formatRange(
                        fillPriceAverage.average(),
                        0,
                        priceDecimalDigits + 1,
                    ).toString(),
                    fillPrice = -1.0,
                    netAmount = netAmount,
                    tradeCurrency = tradeCurrency,
                    tradeCommission = tradeCommission,
                    timeMillis = timeMillis,
                    timeString = timeString,
                    dateString = dateString,
                    realizedPnl = realizedPnl,
                    isPartOfPartialFillTradeGroup = false,
                    isPartialFillHeader = true,
                    isHeaderExpanded = isHeaderExpanded,
                    isEventContract = isEventContract,
                )
            }
        }

        /**
         * Maps one service trade to a non-header row; the caller decides whether it belongs to a
         * partial-fill group.
         */
        fun fromTradeData(
            trade: AggTradeDataService.AggTrade,
            isPartOfPartialFillTradeGroup: Boolean,
            dateString: String,
        ): UnlimitedTradeItem {
            // A trade pending funding shows its side name wrapped in the pending string resource;
            // otherwise the plain side name is used.
            val tradeAction = if (trade.isPendingFund) {
                StringResources.getString(R.string.SIDE_PENDING, trade.getEffectiveSide().getName())
            } else {
                trade.getEffectiveSide().getName()
            }
            // A null symbol becomes an empty string and a null event-contract flag becomes false,
            // so those fields are never null here. The codes keep only the first element of each
            // pair.
            return UnlimitedTradeItem(
                id = trade.tradeId,
                symbol = trade.symbol ?: "",
                secType = trade.secType,
                exchange = trade.exchange,
                contractDescription = trade.contractDescription,
                tradeCodes = trade.codes.map { it.first },
                extPosHolder = trade.externalPositionHolder,
                companyName = trade.companyName,
                tradeActionText = tradeAction,
                tradeSize = trade.size,
                priceDecimalDigits = trade.priceDecimalDigits,
                sideColorAttr = OrderUiUtils.getColorResForCode(trade.getEffectiveSide().getCode()),
                orderDescription = trade.description,
                formattedFillPrice = OrderUiUtils.formatCurrencyText(
                    trade.currency,
                    trade.formattedPrice,
                    false,
                ),
                fillPrice = trade.price,
                netAmount = trade.roundedNetAmount,
                tradeCurrency = trade.currency,
                tradeCommission = trade.roundedCommission,
                timeMillis = trade.tradeTimeMillis,
                timeString = DateUtils2.timeOfDayFormat.format(trade.tradeTime),
                dateString = dateString,
                realizedPnl = trade.realizedPnl,
                isPartOfPartialFillTradeGroup = isPartOfPartialFillTradeGroup,
                isPartialFillHeader = false,
                isHeaderExpanded = false,
                isEventContract = trade.isEventContract ?: false,
            )
        }
    }
}
