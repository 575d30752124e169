package atws.activity.orders.orderconditions

/**
 * Wraps one cell item.
 */
class ConditionItemHolder(val item: ConditionCellItem)
