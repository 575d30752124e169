/*
 * Row holding only an id and a group id, typed HIDDEN_EDITOR_ITEM, which keeps every ItemType
 * default.
 */
package atws.shared.ui.defaulteditorscreen

data class HiddenEditorItem(
    override val id: String,
    override val groupId: String,
) : IDefaultEditorItem {

    override val itemType: IDefaultEditorItem.ItemType
        get() = IDefaultEditorItem.ItemType.HIDDEN_EDITOR_ITEM

    override fun toString(): String {
        return "HiddenEditorItem(id=$id, " +
                "groupId=$groupId)"
    }
}
