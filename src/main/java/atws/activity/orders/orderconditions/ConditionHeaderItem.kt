/*
 * Header row data for the condition list: three flags plus an id, with type fixed to HEADER and
 * selectability inherited from IConditionItem.
 */
package atws.activity.orders.orderconditions

data class ConditionHeaderItem(
    override val id: String,
    val isCancelOrder: Boolean,
    val allowConditionalCancellation: Boolean,
    val isModifyMode: Boolean
) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.HEADER

    override val isSelectable: Boolean
        get() = super.isSelectable
}
