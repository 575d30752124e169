/*
 * Holds the chosen sort method plus a mutable, nullable close-sheet event.
 */
package app.trades

import trades.TradeSortMethod

data class TradesSortViewState(
    val selectedSortMethod: TradeSortMethod,
    var closeSortBottomSheetEvent: CloseSortBottomSheetEvent?
)
