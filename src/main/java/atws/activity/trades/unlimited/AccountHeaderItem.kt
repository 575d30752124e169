package atws.activity.trades.unlimited

/**
 * The header of an account's trades when the list is grouped by account.
 */
data class AccountHeaderItem(
    private val id: String,
    val accountName: String,
) : IUnlimitedTradeItem {
    override fun getId(): String = id

    override fun getItemType(): IUnlimitedTradeItem.ItemType = IUnlimitedTradeItem.ItemType.ACCOUNT_HEADER
}
