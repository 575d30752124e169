/*
 * Placeholder entry in a condition list that refers to another condition item by id.
 */
package atws.activity.orders.orderconditions

data class PlaceholderItem(
    override val id: String,
    val conditionItemRefId: String,
    val showDeleteIcon: Boolean
) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.PLACEHOLDER
}
