/*
 * Holds one debug grid cell: a fixed label plus market-data text replaced on refresh.
 */
package atws.activity.layoutmanager.debug

data class TestCell(
    private val id: String,
    val value: String,
    val mktDataValue: String
) : ILayoutManagerDebugCell {
    override fun getId(): String = id

    override fun getItemType(): ILayoutManagerDebugCell.ItemType = ILayoutManagerDebugCell.ItemType.TEST_CELL
}
