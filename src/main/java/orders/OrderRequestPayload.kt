/*
 * Builds the JSON body for optional order extras, or null when none of them is set.
 */
package orders

import app.logging.StringUtils
import org.json.JSONObject

data class OrderRequestPayload(
    var orderConditions: String? = null,
    var costReport: JSONObject? = null,
    var orderSignature: JSONObject? = null
) {
    fun toJsonString(): String? {
        // An empty conditions string counts as absent, so a payload holding only an empty string
        // yields null rather than an empty object.
        if (StringUtils.isEmpty(orderConditions) && costReport == null && orderSignature == null) {
            return null
        }

        return JSONObject().apply {
            orderConditions?.takeUnless { StringUtils.isEmpty(it) }?.let {
                // orderConditions must itself be a JSON object string; JSONObject throws
                // JSONException otherwise.
                put("condition_list", JSONObject(it))
            }
            costReport?.let {
                put(COST_REPORT_KEY, it)
            }
            orderSignature?.let {
                put(SIGNATURE_KEY, it)
            }
        }.toString()
    }

    companion object {
        private const val COST_REPORT_KEY = "eu_cost_report"
        private const val SIGNATURE_KEY = "daol_signature"
    }
}
