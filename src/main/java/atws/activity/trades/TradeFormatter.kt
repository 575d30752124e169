package atws.activity.trades

import app.trades.Trade
import utils.NumberUtils

/**
 * Number texts of a trade row. formatBid gives the commission the trade paid and formatAsk its net
 * amount, both with two decimals, for example 1234.5 gives "1,234.50". A missing number gives an
 * empty text.
 */
object TradeFormatter {

    private const val DECIMALS = 2

    /**
     * The commission of the trade, for the commission column.
     */
    @JvmStatic
    fun formatBid(trade: Trade): String = format(trade.commissionAmount)

    /**
     * The net amount of the trade, for the amount column.
     */
    @JvmStatic
    fun formatAsk(trade: Trade): String = format(trade.netAmount)

    @JvmStatic
    fun format(value: Double?): String = value?.let { NumberUtils.formatFixed(it, DECIMALS) } ?: ""
}
