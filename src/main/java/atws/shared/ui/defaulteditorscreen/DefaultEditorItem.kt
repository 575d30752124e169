/*
 * Plain editor row typed DEFAULT_EDITOR_SCREEN_ITEM, which draws a divider; its label doubles as
 * the subtitle.
 */
package atws.shared.ui.defaulteditorscreen

data class DefaultEditorItem(
    override val id: String,
    override val groupId: String,
    val label: String,
) : IDefaultEditorItem {

    override val itemType: IDefaultEditorItem.ItemType
        get() = IDefaultEditorItem.ItemType.DEFAULT_EDITOR_SCREEN_ITEM

    override val subtitle: String
        get() = label
}
