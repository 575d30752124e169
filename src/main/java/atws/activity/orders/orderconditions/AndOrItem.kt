/*
 * Immutable AND/OR link row between conditions of one group, tied to a condition item by
 * conditionItemRefId, with click and modify-mode flags and item type AND_OR.
 */
package atws.activity.orders.orderconditions

data class AndOrItem(
        override val id: String,
        val conditionItemRefId: String,
        val isAnd: Boolean,
        val isClicked: Boolean,
        val isClickable: Boolean,
        val groupId: String,
        val isModifyMode: Boolean
) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.AND_OR
}
