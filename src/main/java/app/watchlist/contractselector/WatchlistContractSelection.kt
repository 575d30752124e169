/*
 * Pairs the quotes picked for a watchlist with an optional suggested name.
 */
package app.watchlist.contractselector

import app.quote.QuotePersistentItem

class WatchlistContractSelection(
    val quotePersistentItems: List<QuotePersistentItem>,
    val nameSuggestion: String?
)
