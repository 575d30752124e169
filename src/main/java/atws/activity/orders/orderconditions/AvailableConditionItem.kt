package atws.activity.orders.orderconditions

import atws.activity.orders.orderconditions.ConditionType2

/**
 * Row type AVAILABLE_CONDITION_ITEM. Equality and hash use all six constructor fields.
 */
data class AvailableConditionItem(
        override val id: String,
        val groupId: String?,
        val conditionType: ConditionType2,
        val isFirst: Boolean,
        val isLast: Boolean,
        val conIdEx: String?
) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.AVAILABLE_CONDITION_ITEM
}
