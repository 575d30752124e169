/*
 * Cell that holds only an id and reports the header-placeholder item type.
 */
package atws.shared.ui.recyclertable.celladapter

data class HeaderPlaceholderCell(val id: String) : ITableCell {

    override fun getItemType(): ITableCell.ItemType {
        return ITableCell.ItemType.HEADER_PLACEHOLDER
    }
}
