package atws.activity.orders.orderconditions

/**
 * The footer row at the end of the list (type FOOTER).
 */
data class SimpleConditionItem(override val id: String) : IConditionItem {

    override val itemType: IConditionItem.ConditionItemType get() = IConditionItem.ConditionItemType.FOOTER
}
