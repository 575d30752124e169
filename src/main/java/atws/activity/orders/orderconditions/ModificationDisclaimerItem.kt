/*
 * Condition-list entry of type MODIFICATION_DISCLAIMER that carries only an id, so its equality,
 * hash and string form all depend on that id alone.
 */
package atws.activity.orders.orderconditions

class ModificationDisclaimerItem(override val id: String) : IConditionItem {

    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.MODIFICATION_DISCLAIMER

    override fun toString(): String {
        return "ModificationDisclaimerItem(id=$id)"
    }

    /**
     * Two items with the same id are equal, whatever instance they are.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ModificationDisclaimerItem) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
