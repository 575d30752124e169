package carbon.offsets

import org.json.JSONObject

/**
 * The price at which the carbon offsets service sells offsets: per ton of CO2, in its currency.
 */
class CarbonActivityQuote(json: String) {
    val pricePerTon: Double
    val currency: String?

    init {
        val data = JSONObject(json)
        pricePerTon = data.optDouble("pricePerTon", Double.NaN)
        currency = data.optString("currency").ifEmpty { null }
    }
}
