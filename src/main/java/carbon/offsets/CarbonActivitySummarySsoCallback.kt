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
     * Response is delivered as a String, which OffsetAmount parses as JSON.
     */
    override fun isStringResponse(): Boolean {
        return true
    }

    /**
     * Routed through handleResult so both entry points parse the same way.
     */
    override fun onResult(result: BaseHttpResult) {
        handleResult(result)
    }

    public override fun handleResult(result: BaseHttpResult) {
        super.handleResult(result)
        try {
            // A parse failure goes to onError2 with the raw response. The debug log is written
            // only after onSuccess returns.
            val offsetAmount = OffsetAmount(result.responseData())
            callback.onSuccess(offsetAmount)
            CommonUtils.logDebug("Received JSON: ${result.responseData()}")
        } catch (e: JSONException) {
            callback.onError2("Service response (${result.responseData()}) processing error: ${e.message}")
        }
    }
}
