/*
 * Holds one exchange row of the selector list: its label, selected state, optional position, price
 * and size, and a smart routing icon flag.
 */
package atws.activity.orders.ecselector

data class SelectableECExchangeItem(
    override val id: String,
    val label: String,
    val isSelected: Boolean,
    val position: String?,
    val price: String?,
    val size: String?,
    val showSmartRoutingIcon: Boolean
) : IEventContractMultiExchangeSelectorItem {
    override val itemType: IEventContractMultiExchangeSelectorItem.ItemType
        get() = IEventContractMultiExchangeSelectorItem.ItemType.EXCHANGE
}
