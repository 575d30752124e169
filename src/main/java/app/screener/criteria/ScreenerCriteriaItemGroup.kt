/*
 * Holds the rows that belong to one screener filter and flattens them into the order a criteria
 * list shows them. The toggle row's selection flags decide which panels are added. The filter
 * panel's histogram snapshot decides whether a company count row follows it.
 */
package app.screener.criteria

import atws.activity.screenersv2.criteria.CompanyCountItem
import atws.activity.screenersv2.criteria.DividerItem
import atws.activity.screenersv2.criteria.FactorSortPanelItem
import atws.activity.screenersv2.criteria.FilterPanelItem
import atws.activity.screenersv2.criteria.IScreenerCriteriaItem
import atws.activity.screenersv2.criteria.ScreenerCriteriaToggleItem

data class ScreenerCriteriaItemGroup(
    val filterId: String,
    val hmdsColIdSet: Set<String>,
    var toggleItem: ScreenerCriteriaToggleItem,
    var filterPanelItem: FilterPanelItem,
    var factorSortPanelItem: FactorSortPanelItem?,
    var companyCountItem: CompanyCountItem,
    var divider: DividerItem,
) {
    // The toggle always comes first; its panels follow only while it is selected.
    fun buildItemList(withDivider: Boolean): MutableList<IScreenerCriteriaItem> {
        val list = mutableListOf<IScreenerCriteriaItem>()
        list.add(toggleItem)
        if (toggleItem.isSelected) {
            // With a sort panel, the filter panel and count row appear only while the filter icon
            // is selected. The sort panel is added last either way, so icon off gives toggle then
            // sort panel.
            factorSortPanelItem?.let {
                if (toggleItem.isFilterIconSelected) {
                    list.add(filterPanelItem)
                    // The count row needs a histogram snapshot to exist.
                    if (filterPanelItem.histogramSnapshot != null) {
                        list.add(companyCountItem)
                    }
                    list.add(it)
                } else {
                    list.add(it)
                }
            } ?: run {
                // Without a sort panel, a selected toggle always shows its filter panel.
                list.add(filterPanelItem)
                if (filterPanelItem.histogramSnapshot != null) {
                    list.add(companyCountItem)
                }
            }
        }
        if (withDivider) {
            list.add(divider)
        }
        return list
    }
}
