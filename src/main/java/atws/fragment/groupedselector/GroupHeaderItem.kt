package atws.fragment.groupedselector

/**
 * A change of isOpened alone gives an animated arrow rotation on rebind.
 */
data class GroupHeaderItem(override val id: String, val groupId: String, val label: String, val isOpened: Boolean, val isSelected: Boolean) : IGroupedSelectorItem {
    override val itemType = IGroupedSelectorItem.ItemType.GROUP_HEADER
}
