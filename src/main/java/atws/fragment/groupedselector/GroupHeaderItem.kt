package atws.fragment.groupedselector

/**
 * A change of opened alone gives an animated arrow rotation on rebind.
 */
data class GroupHeaderItem(override val id: String, val groupId: String, val label: String, val opened: Boolean, val selected: Boolean) : IGroupedSelectorItem {
    override val itemType = IGroupedSelectorItem.ItemType.GROUP_HEADER
}
