/*
 * Wraps WatchlistContractSelectorParams so it can serve as
 * ScreenerListViewState.openContractSelectorEvent.
 */
package app.wrapper

import app.watchlist.contractselector.WatchlistContractSelectorParams

class ScreenerParamsHolder(
    val params: WatchlistContractSelectorParams
)
