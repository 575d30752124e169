/*
 * Marks the footer row in the exchange selector list, with only an id.
 */
package atws.activity.orders.ecselector

data class FooterItem(override val id: String) : IEventContractMultiExchangeSelectorItem {
    override val itemType: IEventContractMultiExchangeSelectorItem.ItemType
        get() = IEventContractMultiExchangeSelectorItem.ItemType.FOOTER
}
