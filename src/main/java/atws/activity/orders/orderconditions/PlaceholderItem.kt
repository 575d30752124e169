package atws.activity.orders.orderconditions

/**
 * The item type is always PLACEHOLDER. conditionItemRefId holds the id of the condition item this
 * placeholder refers to.
 */
data class PlaceholderItem(
    override val id: String,
    val conditionItemRefId: String,
    val showDeleteIcon: Boolean
) : IConditionItem {
    override fun getItemType(): IConditionItem.ConditionItemType {
        return IConditionItem.ConditionItemType.PLACEHOLDER
    }
}
