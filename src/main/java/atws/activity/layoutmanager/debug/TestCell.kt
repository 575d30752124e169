package atws.activity.layoutmanager.debug

/**
 * Table cell: value stays fixed, while mktDataValue is replaced on each poll.
 */
data class TestCell(
    override val id: String,
    val value: String,
    val mktDataValue: String
) : ILayoutManagerDebugCell {
    override val itemType: ILayoutManagerDebugCell.ItemType
        get() = ILayoutManagerDebugCell.ItemType.TEST_CELL
}
