package atws.shared.ui.defaulteditorscreen

/**
 * Editor screen item that represents two levels of groups.
 */
data class DualGroupEditorItem(
    override val id: String,
    override val groupId: String,
    /** The main label to display. */
    val label: String,
    /** Optional secondary label. */
    val secondaryLabel: String?,
    /** If true, the logo is disabled and no click action is performed on it. */
    val isMoveIconDisabled: Boolean,
    /** If true, the entire row is clickable. */
    val isClickable: Boolean
) : IDefaultEditorItem {
    /**
     * Fixed type, so the adapter always binds this item with the dual-group row layout.
     */
    override val itemType: IDefaultEditorItem.ItemType
        get() = IDefaultEditorItem.ItemType.DUAL_GROUP_EDITOR_ITEM
    /**
     * Subtitle is the main label, not secondaryLabel.
     */
    override val subtitle: String
        get() = label
}
