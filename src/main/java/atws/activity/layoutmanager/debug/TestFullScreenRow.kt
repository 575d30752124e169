package atws.activity.layoutmanager.debug

/**
 * Row of the debug table that spans the whole width with one text.
 */
data class TestFullScreenRow(
    private val id: String,
    val contentText: String,
) : ILayoutManagerDebugItem {
    override fun getId(): String = id

    override fun getItemType(): ILayoutManagerDebugItem.ItemType = ILayoutManagerDebugItem.ItemType.FULL_SCREEN_ROW
}
