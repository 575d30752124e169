/*
 * One adapter row holding all items of a group, with a fixed row type; each Item is an immutable
 * selectable entry.
 */
package atws.fragment.groupedselector

data class ItemListContainer(
    override val id: String,
    val groupId: String,
    val itemList: List<Item>
) : IGroupedSelectorItem {
    override val itemType: IGroupedSelectorItem.ItemType
        get() = IGroupedSelectorItem.ItemType.ITEM_LIST_CONTAINER

    data class Item(
        val id: String,
        val label: String,
        val isSelected: Boolean
    )
}
