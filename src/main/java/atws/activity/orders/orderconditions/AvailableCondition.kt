/*
 * Describes a kind of condition the user may add, read from JSON by Gson, where key "c" gives the
 * condition key and key "sc" gives an optional list of security types the condition is limited to.
 */
package atws.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

class AvailableCondition(
        @SerializedName("c")
        val conditionKey: String,
        @SerializedName("sc")
        val secTypeRestrictionList: List<String>?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AvailableCondition) return false

        if (conditionKey != other.conditionKey) return false
        if (secTypeRestrictionList != other.secTypeRestrictionList) return false

        return true
    }

    /**
     * A null restriction list hashes as 0, which matches equals treating two null lists as equal.
     */
    override fun hashCode(): Int {
        var result = conditionKey.hashCode()
        result = 31 * result + (secTypeRestrictionList?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AvailableCondition(conditionKey=$conditionKey, secTypeRestrictionList=$secTypeRestrictionList)"
    }
}
