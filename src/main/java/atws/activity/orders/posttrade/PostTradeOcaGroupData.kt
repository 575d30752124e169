package atws.activity.orders.posttrade

/**
 * Auxiliary class to hold data for OCA Post-Trade groups
 */
data class PostTradeOcaGroupData(
    val displayOcaUI: Boolean,
    val orderSummaryItemList: List<OrderSummaryItem>,
    val orderDescriptionList: List<Any>
) {
    fun isDisplayOcaUI(): Boolean = displayOcaUI

    /** The order belongs to an OCA group, whose UI is shown. */
    fun isOcaGroup(): Boolean = displayOcaUI

    fun getItems(): List<OrderSummaryItem> = orderSummaryItemList

    /** The descriptions of the group's orders, as text. */
    fun getMainOrder(): List<String> = orderDescriptionList.map { it.toString() }
}
