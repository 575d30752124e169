package atws.activity.orders.orderconditions

/**
 * value is replaced with updated copies while id stays fixed.
 */
data class ConditionItemRef(val id: String, var value: IConditionItem) {

    /** The referenced item; the same slot as value. */
    var item: IConditionItem
        get() = value
        set(newItem) {
            value = newItem
        }
}
