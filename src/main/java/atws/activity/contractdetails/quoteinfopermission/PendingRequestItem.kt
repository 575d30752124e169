package atws.activity.contractdetails.quoteinfopermission

/**
 * The button row that asks for trading permissions of a contract that can not be traded yet.
 */
data class PendingRequestItem(val requestId: String) : IQuoteInfoPermissionItem {
    override fun getId(): String = requestId

    override fun getItemType(): IQuoteInfoPermissionItem.ItemType = IQuoteInfoPermissionItem.ItemType.REQUEST_TRADING_PERMISSIONS_BUTTON
}
