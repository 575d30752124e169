package atws.activity.orders.orderconditions

/**
 * Wraps one cell item; internal, so only this module sees it.
 */
internal class ConditionItemHolder(val item: ConditionCellItem)
