package atws.activity.orders.orderconditions

/**
 * The top (isTop) or bottom edge of the line that brackets a group of conditions.
 */
data class GroupVerticalEdgeItem(override val id: String, val isTop: Boolean) : IConditionItem {

    override val itemType: IConditionItem.ConditionItemType get() = IConditionItem.ConditionItemType.GROUP_VERTICAL_EDGE
}
