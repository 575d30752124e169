package atws.activity.trades.unlimited

/**
 * The last row of the trades list; when visible it keeps room free under the trade button.
 */
data class FooterItem(
    private val id: String,
    val isVisible: Boolean,
) : IUnlimitedTradeItem {
    override fun getId(): String = id

    override fun getItemType(): IUnlimitedTradeItem.ItemType = IUnlimitedTradeItem.ItemType.FOOTER
}
