/*
 * Request body for a custom scanner snapshot, serialized by Gson under the @SerializedName names.
 * Instances with the same four fields are equal and hash alike.
 */
package atws.activity.screenersv2.list

import com.google.gson.annotations.SerializedName

class CustomScannerSnapshotRequest(
        @SerializedName("selector") private val selector: String,
        @SerializedName("locations") private val locations: List<String>,
        @SerializedName("scanner") private val scanner: String,
        @SerializedName("filters") private val filters: List<ScreenerFilter>
) {
    /**
     * Lists compare element by element in order, so filter equality rests on
     * ScreenerFilter.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomScannerSnapshotRequest) return false
        if (selector != other.selector) return false
        if (locations != other.locations) return false
        if (scanner != other.scanner) return false
        if (filters != other.filters) return false
        return true
    }

    /**
     * Uses the same four fields as equals, so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = selector.hashCode()
        result = 31 * result + locations.hashCode()
        result = 31 * result + scanner.hashCode()
        result = 31 * result + filters.hashCode()
        return result
    }

    override fun toString(): String {
        return "CustomScannerSnapshotRequest(" +
                "selector=$selector, " +
                "locations=$locations, " +
                "scanner=$scanner, " +
                "filters=$filters" +
                ")"
    }
}
