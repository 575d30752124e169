package carbon.offsets

import app.http2.BaseHttpResult
import app.service.request.SsoAuthCallback
import utils.CommonUtils
import utils.StringCallback
import org.json.JSONException

/** SSO callback that receives the response as a String in JSON format and passes the parsed
 *  offset amount to the callback.
 */
internal class CarbonActivitySummarySsoCallback(callback: StringCallback, request: CarbonActivitySummaryRequest) :
    SsoAuthCallback("CarbonActivitySummarySSOCallback", callback, request) {

    /**
     * The result is the BaseHttpResult of the call; its body (the second string) is the JSON.
     */
    override fun onResult(t: Any) {
        applySsoParams(t as BaseHttpResult)
    }

    override fun applySsoParams(result: BaseHttpResult) {
        super.applySsoParams(result)
        try {
            // A parse failure goes to onError2 with the raw response. The debug log is written
            // only after the callback returns.
            val offsetAmount = OffsetAmount(result.secondString)
            callback.onResult(offsetAmount)
            CommonUtils.logDebug("Received JSON: ${result.secondString}")
        } catch (e: JSONException) {
            callback.onError2("Service response (${result.secondString}) processing error: ${e.message}")
        }
    }
}
