/*
 * Parses a theme's parameters JSON into an immutable value. name, count, selector and scanner are
 * required, and getString or getInt throw JSONException when they are missing. locations and
 * filters are optional and become empty lists when absent. The accessor methods return the fields
 * unchanged, and count has no accessor besides its property.
 */
package selvetro

import org.json.JSONException
import org.json.JSONObject
import selvetro.Filter.ValueFilter
import utils.mapObjects

data class ThemeParametersResponse(
    val name: String,
    val count: Int, 
    val selector: String, 
    val locations: List<String>, 
    val scanner: String, 
    val filters: List<ValueFilter>,
) {

    /**
     * The screener name that a preview of these parameters shows.
     */
    fun parameters(): String = name

    fun selector(): String = selector

    fun locationCodes(): List<String> = locations

    /**
     * The scanner of the theme is the column its results are sorted by.
     */
    fun sortId(): String = scanner

    fun filters(): List<ValueFilter> = filters

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(jsonObject: JSONObject): ThemeParametersResponse = ThemeParametersResponse(
            name = jsonObject.getString("name"),
            count = jsonObject.getInt("count"),
            selector = jsonObject.getString("selector"),
            locations = jsonObject.optJSONArray("locations")?.let {
                // Each array entry is read as a string, so non-string entries throw JSONException.
                List(it.length()) { i -> it.getString(i) }
            } ?: emptyList(),
            scanner = jsonObject.getString("scanner"),
            filters = jsonObject.optJSONArray("filters")?.let { 
                // Each filter object becomes a ValueFilter built from its required code and value
                // strings.
                it.mapObjects { filterObj -> ValueFilter(filterObj.getString("code"), filterObj.getString("value")) }
            } ?: emptyList()
        )
    }
}
