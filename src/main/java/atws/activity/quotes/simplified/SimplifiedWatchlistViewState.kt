/*
 * Holds one watchlist screen's items, metric, visibility flags and sort-arrow settings, along with
 * four nullable event fields.
 */
package atws.activity.quotes.simplified

import atws.shared.activity.quotes.simplified.ISimplifiedWatchlistItem

/**
 * Only the four trailing event fields are var and nullable; the rest are val, so they change only
 * by building a new instance.
 */
data class SimplifiedWatchlistViewState(
    val list: List<ISimplifiedWatchlistItem>,
    val metricType: MetricType,
    val isEmpty: Boolean,
    val isAddContractButtonVisible: Boolean,
    val isEditButtonAllowed: Boolean,
    val needsSortingArrow: Boolean,
    val showAscendingSortingArrow: Boolean,
    val isSortingArrowForMetricColumn: Boolean,
    var scrollToTopEvent: SimplifiedQuotesFactory?,
    var scrollToPositionEvent: QuoteIndex?,
    var addContractRowClickedEvent: SimplifiedQuotesHelper?,
    var showUndoSwipeToDeleteSnackbarEvent: ContractNameHolder?
)
