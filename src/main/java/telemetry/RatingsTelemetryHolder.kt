/*
 * Carries a rating-prompt telemetry payload that pairs a UI component with the chosen rating and a
 * fixed action name, with value equality over all three fields. Only rating has @Expose and
 * @SerializedName, so a Gson instance that excludes unexposed fields writes just that one, under
 * requested_rating.
 */
package telemetry

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RatingsTelemetryHolder(
        val component: String,
        @Expose @SerializedName("requested_rating")
        private val rating: String,
        val action: String = "mobile_rating_telemetry") {

    companion object {
        /**
         * Stores the enum's id, so LIKE yields rating "rating_like" with the default action.
         */
        fun create(component: String, rating: RatingTypes) = RatingsTelemetryHolder(component, rating.id)

        enum class RatingTypes(val id: String) {
            LIKE("rating_like"),
            DISMISS("rating_dismiss"),
            COULD_BE_BETTER("could_be_better")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RatingsTelemetryHolder) return false

        if (component != other.component) return false
        if (rating != other.rating) return false
        if (action != other.action) return false

        return true
    }

    /**
     * Combines the same three fields that equals compares, keeping equal holders' hashes equal.
     */
    override fun hashCode(): Int {
        var result = component.hashCode()
        result = 31 * result + rating.hashCode()
        result = 31 * result + action.hashCode()
        return result
    }

    override fun toString(): String {
        return "RatingsTelemetryHolder(component=$component, rating=$rating, action=$action)"
    }


}
