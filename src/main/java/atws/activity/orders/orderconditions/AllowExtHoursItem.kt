/*
 * Holds the allow-extended-hours row of an order's condition list: its id, whether it is ticked
 * and whether it is allowed, with item type ALLOW_EXT_HOURS.
 */
package atws.activity.orders.orderconditions

data class AllowExtHoursItem(
        override val id: String,
        var isChecked: Boolean,
        val isAllowed: Boolean
) : IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.ALLOW_EXT_HOURS

    /**
     * Two items are equal only when id, isChecked and isAllowed all match; hashCode mixes the same
     * three fields, so toggling isChecked changes the hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AllowExtHoursItem) return false

        if (id != other.id) return false
        if (isChecked != other.isChecked) return false
        if (isAllowed != other.isAllowed) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + isChecked.hashCode()
        result = 31 * result + isAllowed.hashCode()
        return result
    }
}
