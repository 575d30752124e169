package app.screener.criteria

/**
 * Items are of mixed row types, so the list is typed Any.
 */
data class ScreenerCriteriaListViewState(
    val screenerCriteriaItemList: List<Any>,
    var scrollToTopEvent: OrderTypeItem?,
)
