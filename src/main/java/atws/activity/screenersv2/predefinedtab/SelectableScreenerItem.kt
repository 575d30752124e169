package atws.activity.screenersv2.predefinedtab

/**
 * A predefined screener that can be picked in the tab, or a "more" entry (industries, themes) that
 * opens a selector and then shows the chosen value as its name.
 */
class SelectableScreenerItem(
    id: String,
    val name: String,
    val isMoreItem: Boolean,
    val isSelected: Boolean
) : ISelectableScreenerItem {
    private val itemId: String = id

    override val id: String
        get() = itemId

    override val itemType: ISelectableScreenerItem.ItemType
        get() = ISelectableScreenerItem.ItemType.REGULAR

    fun copy(name: String = this.name, isSelected: Boolean = this.isSelected): SelectableScreenerItem =
        SelectableScreenerItem(itemId, name, isMoreItem, isSelected)

    override fun equals(other: Any?): Boolean =
        other is SelectableScreenerItem && other.itemId == itemId && other.name == name &&
            other.isMoreItem == isMoreItem && other.isSelected == isSelected

    override fun hashCode(): Int = listOf(itemId, name, isMoreItem, isSelected).hashCode()
}
