/*
 * Header cell data of the debug table: an id returned by getId, a value, and the type HEADER_CELL.
 */
package atws.activity.layoutmanager.debug

/**
 * Header cell of the debug table.
 */
data class TestHeaderCell(
    private val id: String,
    val value: String,
) : ILayoutManagerDebugHeaderCell {
    override fun getId(): String = id

    override fun getItemType(): ILayoutManagerDebugHeaderCell.ItemType = ILayoutManagerDebugHeaderCell.ItemType.HEADER_CELL
}
