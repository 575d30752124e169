package atws.activity.orders.orderconditions

/**
 * The footer row at the end of the list (type FOOTER).
 */
data class SimpleConditionItem(private val id: String) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType(): IConditionItem.ConditionItemType = IConditionItem.ConditionItemType.FOOTER
}
