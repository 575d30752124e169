package app.screener.criteria

import atws.activity.screenersv2.criteria.IScreenerCriteriaItem

/**
 * Items are of mixed row types, all criteria list items.
 */
data class ScreenerCriteriaListViewState(
    val screenerCriteriaItemList: List<IScreenerCriteriaItem>,
    var scrollToTopEvent: OrderTypeItem?,
)
