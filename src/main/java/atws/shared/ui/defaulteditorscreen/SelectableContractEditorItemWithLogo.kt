/*
 * Selectable contract row with a logo; its subtitle is the instrument's symbol.
 */
package atws.shared.ui.defaulteditorscreen

import atws.shared.activity.quotes.simplified.InstrumentDescription

/**
 * Every constructor field, isSelected included, takes part in equals, so toggling selection yields
 * an unequal item.
 */
data class SelectableContractEditorItemWithLogo(
    override val id: String,
    override val groupId: String,
    val instrumentDescription: InstrumentDescription,
    val conIdForLogo: Int,
    val isSelected: Boolean,
) : IDefaultEditorItem {
    override val itemType: IDefaultEditorItem.ItemType
        get() = IDefaultEditorItem.ItemType.SELECTABLE_EDITOR_ITEM_WITH_LOGO

    override val subtitle: String?
        get() = instrumentDescription.symbol
}
