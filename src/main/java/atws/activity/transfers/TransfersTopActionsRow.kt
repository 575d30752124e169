/*
 * Pairs the optional deposit and withdraw buttons shown in the transfers page's top action row.
 */
package atws.activity.transfers

data class TransfersTopActionsRow(val depositButton: TransfersButton?, val withdrawButton: TransfersButton?) : ITransfersPageItem {
    override fun getItemType(): ITransfersPageItem.ItemType = ITransfersPageItem.ItemType.TOP_ACTION
}
