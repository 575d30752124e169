package quotes

import app.logging.StringUtils
import atws.shared.activity.quotes.simplified.InstrumentDescription

/**
 * A watchlist row shows its exchange line only when the contract names an exchange, either its
 * own or the one its orders are directed to.
 */
fun shouldShowExchange(description: InstrumentDescription): Boolean =
    StringUtils.isNotEmpty(description.exchange) || StringUtils.isNotEmpty(description.directedExchange)
