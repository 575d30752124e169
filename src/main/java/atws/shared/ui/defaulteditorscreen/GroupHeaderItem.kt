/*
 * Group header row with a label; its GROUP_HEADER_ITEM type marks it as not editable.
 */
package atws.shared.ui.defaulteditorscreen

data class GroupHeaderItem(
    override val id: String,
    override val groupId: String,
    val label: String,
) : IDefaultEditorItem {
    override val itemType: IDefaultEditorItem.ItemType
        get() = IDefaultEditorItem.ItemType.GROUP_HEADER_ITEM
}
