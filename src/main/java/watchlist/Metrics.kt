package watchlist

import quotes.QuoteMetrics

/**
 * The quote of a simplified watchlist row, taken from its record: bid, ask, last, net change and
 * change in percent. The row's metric shows the net change as value and the percent as text.
 */
data class Metrics(
    val bid: String? = null,
    val ask: String? = null,
    override val last: String? = null,
    val net: String? = null,
    val pct: String? = null,
    override val marketCap: String? = null,
    override val precision: Int? = null,
) : QuoteMetrics {
    override val value: String? get() = net
    override val percentText: String? get() = pct
}
