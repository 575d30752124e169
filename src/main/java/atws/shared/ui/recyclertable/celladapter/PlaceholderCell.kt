/*
 * Cell that holds only an id and reports the placeholder item type.
 */
package atws.shared.ui.recyclertable.celladapter

data class PlaceholderCell(val id: String) : ITableCell {

    override fun getItemType(): ITableCell.ItemType {
        return ITableCell.ItemType.PLACEHOLDER
    }
}
