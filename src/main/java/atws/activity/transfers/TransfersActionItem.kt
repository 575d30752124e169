package atws.activity.transfers

/**
 * A row of the transfers page with one general button (deposit, withdraw, history...).
 */
data class TransfersActionItem(val button: TransfersButton) : ITransfersPageItem {
    override fun getItemType(): ITransfersPageItem.ItemType = ITransfersPageItem.ItemType.GENERAL_BUTTON
}
