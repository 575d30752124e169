package carbon.offsets

import org.json.JSONObject

/**
 * The tons of CO2 that an account has offset (in a year, or in all), from the carbon activity
 * summary of the carbon offsets service. A summary without an amount gives NaN.
 */
class OffsetAmount(json: String) {
    val amount: Double
    val year: Int?

    init {
        val data = JSONObject(json)
        amount = data.optDouble("amount", Double.NaN)
        year = if (data.has("year")) data.optInt("year") else null
    }
}
