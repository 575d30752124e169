package atws.activity.orders.ecselector

/**
 * A row in the event contract multi-exchange selector list; id identifies the row and itemType
 * gives its kind.
 */
interface IEventContractMultiExchangeSelectorItem {

    val itemType: ItemType

    val id: String

    /**
     * Each row kind has a fixed int id: EXCHANGE is 0 and FOOTER is 1.
     */
    enum class ItemType(val id: Int) {
        EXCHANGE(0),
        FOOTER(1);
    }
}
