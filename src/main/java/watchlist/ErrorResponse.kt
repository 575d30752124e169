package watchlist

import org.json.JSONObject
import utils.optStringOrNull

data class ErrorResponse(val error: String) {

    companion object {
        // An error response holds nothing but the "error" field
        fun parseOrNull(jsonObject: JSONObject): ErrorResponse? {
            // A body with any other number of fields is treated as a normal response.
            return if (jsonObject.length() != 1)
                null
            else jsonObject.optStringOrNull("error")?.let { ErrorResponse(it) }
        }
    }
}
