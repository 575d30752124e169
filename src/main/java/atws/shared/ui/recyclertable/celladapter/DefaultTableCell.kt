/*
 * Wraps one cell's TableCellData under a string id as the DEFAULT item type. Equality and hash
 * cover both fields, so two cells with the same id and data compare and hash equal.
 */
package atws.shared.ui.recyclertable.celladapter

import app.table.TableCellData
import tablecell.TableCellValue

class DefaultTableCell(val id: String, val defaultTableCellData: TableCellData) : ITableCell {
    /**
     * Converts the TableCellValue into cell data at construction, so the cell only ever holds the
     * converted form.
     */
    constructor(id: String, value: TableCellValue) : this(id, value.toCellData())

    override fun getItemType(): ITableCell.ItemType = ITableCell.ItemType.DEFAULT

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DefaultTableCell) return false

        if (id != other.id) return false
        if (defaultTableCellData != other.defaultTableCellData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + defaultTableCellData.hashCode()
        return result
    }

    override fun toString(): String {
        return "DefaultTableCell(id=$id, defaultTableCellData=$defaultTableCellData)"
    }
}
