package atws.activity.orders.posttrade

/**
 * Auxiliary class to hold data for OCA Post-Trade groups
 */
data class PostTradeOcaGroupData(
    val displayOcaUI: Boolean,
    val orderSummaryItemList: List<OrderSummaryItem>,
    val orderDescriptionList: List<Any>
)
