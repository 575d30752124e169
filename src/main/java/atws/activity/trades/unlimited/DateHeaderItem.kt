package atws.activity.trades.unlimited

/**
 * The header of a day in the trades list, with the day's realized P&L (NaN when unknown) in the
 * given currency.
 */
data class DateHeaderItem(
    private val id: String,
    val dateText: String,
    val pnl: Double,
    val currency: String?,
) : IUnlimitedTradeItem {
    override fun getId(): String = id

    override fun getItemType(): IUnlimitedTradeItem.ItemType = IUnlimitedTradeItem.ItemType.DATE_HEADER
}
