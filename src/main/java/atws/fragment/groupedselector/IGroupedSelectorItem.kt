package atws.fragment.groupedselector

/**
 * A row of the grouped selector list: a group header, the items of an opened group, or a divider.
 */
interface IGroupedSelectorItem {
    val id: String
    val itemType: ItemType

    /**
     * The kind of row; id is its view type in the adapter.
     */
    enum class ItemType(val id: Int) {
        GROUP_HEADER(0),
        ITEM_LIST_CONTAINER(1),
        DIVIDER(2)
    }
}
