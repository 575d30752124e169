package atws.activity.orders.orderconditions

/**
 * The top (isTop) or bottom edge of the line that brackets a group of conditions.
 */
data class GroupVerticalEdgeItem(private val id: String, val isTop: Boolean) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType(): IConditionItem.ConditionItemType = IConditionItem.ConditionItemType.GROUP_VERTICAL_EDGE
}
