/*
 * Describes a condition type by item id, type key and optional allowed values.
 */
package atws.activity.orders.orderconditions

class ConditionTypeDescriptor(
    val itemId: String,
    val conditionTypeKey: String,
    val allowedValues: List<String>?
)
