/*
 * Describes a table header cell: its id, an optional title, its display rules and an optional sort
 * direction, reported as the HEADER item type. Equality and hash cover all four fields, and a null
 * value or direction hashes as 0. A header that differs only in its sort direction therefore
 * compares unequal.
 */
package atws.shared.ui.recyclertable.celladapter

class HeaderTableCell(val id: String, val value: String?, val uiDisplayRules: UiDisplayRules, val sortDirection: HeaderTableCellSortDirection?) : ITableCell {
    override fun getItemType(): ITableCell.ItemType = ITableCell.ItemType.HEADER

    /**
     * A null direction on the cell means unsorted, and the adapter then hides both sort icons.
     */
    enum class HeaderTableCellSortDirection {
        DESCENDING,

        ASCENDING
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HeaderTableCell) return false

        if (id != other.id) return false
        if (value != other.value) return false
        if (uiDisplayRules != other.uiDisplayRules) return false
        return sortDirection == other.sortDirection
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + uiDisplayRules.hashCode()
        result = 31 * result + (sortDirection?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "HeaderTableCell(id=$id, value=$value, uiDisplayRules=$uiDisplayRules, sortDirection=$sortDirection)"
    }
}
