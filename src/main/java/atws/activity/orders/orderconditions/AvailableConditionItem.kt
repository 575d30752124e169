/*
 * Immutable row offering one condition type to add through its ConditionCellDelegate, with an
 * optional group and conIdEx, flags for the first and last rows, and item type
 * AVAILABLE_CONDITION_ITEM.
 */
package atws.activity.orders.orderconditions

import app.orders.conditionui.ConditionCellDelegate


data class AvailableConditionItem(
        override val id: String,
        val groupId: String?,
        val conditionType: ConditionCellDelegate,
        val isFirst: Boolean,
        val isLast: Boolean,
        val conIdEx: String?
) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.AVAILABLE_CONDITION_ITEM
}
