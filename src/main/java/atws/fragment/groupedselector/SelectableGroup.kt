/*
 * One group as a header, an item-list row and a divider, whose header and list are replaced by the
 * presenter on each change.
 */
package atws.fragment.groupedselector

data class SelectableGroup(
    val id: String,
    var groupHeaderItem: GroupHeaderItem,
    var itemListContainer: ItemListContainer,
    val dividerItem: DividerItem
) {
    /**
     * Rows in order: header, then the list only when opened, then the optional divider.
     */
    fun buildRows(withDivider: Boolean): List<IGroupedSelectorItem> {
        val rows = mutableListOf<IGroupedSelectorItem>()
        rows += groupHeaderItem
        if (groupHeaderItem.opened) rows += itemListContainer
        if (withDivider) rows += dividerItem
        return rows
    }

    /**
     * True if the header is selected or any single item is.
     */
    fun hasSelectedItems(): Boolean {
        return groupHeaderItem.selected || itemListContainer.itemList.any { it.isSelected }
    }
}
