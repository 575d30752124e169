package selvetro

import org.json.JSONException
import org.json.JSONObject
import selvetro.Filter.FilterEntry
import utils.mapObjects

data class ThemeParametersResponse(
    val name: String,
    val count: Int, 
    val selector: String, 
    val locations: List<String>, 
    val scanner: String, 
    val filters: List<FilterEntry>,
) {

    companion object {
        /**
         * Throws JSONException if name, count, selector or scanner is missing; absent locations or
         * filters become empty lists.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(jsonObject: JSONObject): ThemeParametersResponse = ThemeParametersResponse(
            name = jsonObject.getString("name"),
            count = jsonObject.getInt("count"),
            selector = jsonObject.getString("selector"),
            locations = jsonObject.optJSONArray("locations")?.let {
                List(it.length()) { i -> it.getString(i) }
            } ?: emptyList(),
            scanner = jsonObject.getString("scanner"),
            filters = jsonObject.optJSONArray("filters")?.let { 
                // Every filter object must have both code and value, or parsing throws.
                it.mapObjects { filterObj -> FilterEntry(filterObj.getString("code"), filterObj.getString("value")) }
            } ?: emptyList()
        )
    }
}
