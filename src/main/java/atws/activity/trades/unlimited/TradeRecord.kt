/*
 * Holds one trade as raw JSON text plus an optional attributes map.
 */
package atws.activity.trades.unlimited

import java.util.HashMap

class TradeRecord(
    val tradeJson: String, val attributes: HashMap<*, *>?
)
