package atws.shared.ui.recyclertable.celladapter

/**
 * Header cell for a placeholder column; it carries only its id.
 */
data class HeaderPlaceholderCell(val id: String) : ITableCell {

    override val itemType: ITableCell.ItemType get() {
        return ITableCell.ItemType.HEADER_PLACEHOLDER
    }
}
