package atws.activity.orders.orderconditions

/**
 * What the conditions screen needs before it can show its cells: the time zone of the contract's
 * exchange (an id that ZoneId.of accepts), in which dates and times of conditions are read.
 */
data class OrderConditionsAsyncInitialParams(val timeZone: String)
