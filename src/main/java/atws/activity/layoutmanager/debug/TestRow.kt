/*
 * Holds one debug table row, its id and ordered cells, typed as TEST_ROW.
 */
package atws.activity.layoutmanager.debug

data class TestRow(
    private val id: String,
    val items: List<ILayoutManagerDebugCell>,
) : ILayoutManagerDebugItem {
    override fun getId(): String = id

    override fun getItemType(): ILayoutManagerDebugItem.ItemType = ILayoutManagerDebugItem.ItemType.TEST_ROW
}
