/*
 * Request body for a factor snapshot: selector, locations, weighted factors and filters,
 * serialized by Gson under the @SerializedName names. Both it and the nested Factor compare and
 * hash by value, field by field.
 */
package atws.activity.screenersv2.list

import com.google.gson.annotations.SerializedName

class FactorSnapshotRequest(
        @SerializedName("selector") private val selector: String,
        @SerializedName("locations") private val locations: List<String>,
        @SerializedName("factors") private val factors: List<Factor>,
        @SerializedName("filters") private val filters: List<ScreenerFilter>
) {
    /**
     * One factor id with its integer weight. ColorRankManager looks up a column id by this id and
     * pairs each factor with the score at the same list position.
     */
    class Factor(
            @SerializedName("id") val id: String,
            @SerializedName("weight") val weight: Int
    ) {
        /**
         * Two factors are equal only if both id and weight match.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Factor) return false
            if (id != other.id) return false
            if (weight != other.weight) return false
            return true
        }

        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + weight.hashCode()
            return result
        }

        override fun toString(): String {
            return "Factor(" +
                    "id=$id, " +
                    "weight=$weight" +
                    ")"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FactorSnapshotRequest) return false
        if (selector != other.selector) return false
        if (locations != other.locations) return false
        // Order counts here: the same factors in a different order make unequal requests.
        if (factors != other.factors) return false
        if (filters != other.filters) return false
        return true
    }

    /**
     * Combines the fields in the same order as equals, using the usual 31 multiplier.
     */
    override fun hashCode(): Int {
        var result = selector.hashCode()
        result = 31 * result + locations.hashCode()
        result = 31 * result + factors.hashCode()
        result = 31 * result + filters.hashCode()
        return result
    }

    override fun toString(): String {
        return "FactorSnapshotRequest(" +
                "selector=$selector, " +
                "locations=$locations, " +
                "factors=$factors, " +
                "filters=$filters" +
                ")"
    }
}
