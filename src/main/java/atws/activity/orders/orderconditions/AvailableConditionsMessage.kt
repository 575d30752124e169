package atws.activity.orders.orderconditions

/**
 * The conditions that the server offers for an order (the "available conditions" JSON of the order
 * rules), in the order they are listed.
 */
data class AvailableConditionsMessage(val availableConditions: List<AvailableCondition>)
