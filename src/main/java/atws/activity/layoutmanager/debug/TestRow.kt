package atws.activity.layoutmanager.debug

/**
 * Table row whose items are its cells in column order.
 */
data class TestRow(
    override val id: String,
    val items: List<ILayoutManagerDebugCell>,
) : ILayoutManagerDebugItem {
    override val itemType: ILayoutManagerDebugItem.ItemType
        get() = ILayoutManagerDebugItem.ItemType.TEST_ROW
}
