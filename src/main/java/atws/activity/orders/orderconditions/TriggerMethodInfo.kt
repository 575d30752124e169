/*
 * Pairs a cell reference id with an optional default trigger method and the available price
 * trigger methods.
 */
package atws.activity.orders.orderconditions

class TriggerMethodInfo(
    val cellRefId: String,
    val defaultTriggerMethodId: String?,
    val availablePriceTriggerMethodIds: List<String>
)
