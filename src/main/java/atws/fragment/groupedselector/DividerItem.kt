/*
 * A divider row in the grouped selector, identified and compared only by its id.
 */
package atws.fragment.groupedselector

data class DividerItem(override val id: String) : IGroupedSelectorItem {
    override val itemType = IGroupedSelectorItem.ItemType.DIVIDER
}
