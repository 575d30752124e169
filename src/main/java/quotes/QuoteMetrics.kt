package quotes

/**
 * The prices that a watchlist row shows as its metric: the last price, the change (value) and the
 * change in percent as text, the market cap, and the price precision (pips) when known.
 */
interface QuoteMetrics {
    val last: String?
    val value: String?
    val percentText: String?
    val marketCap: String?
    val precision: Int?
}
