package carbon.offsets

import app.http2.BaseHttpResult
import app.service.request.SsoAuthCallback
import utils.CommonUtils
import utils.StringCallback
import org.json.JSONException

/** SSO callback that receives the response as a String in JSON format and passes the parsed
 *  quote to the callback.
 */
internal class CarbonActivityQuoteSsoCallback(callback: StringCallback, request: CarbonActivityQuoteRequest) :
    SsoAuthCallback("CarbonActivitySummarySSOCallback", callback, request) {

    /**
     * Response is delivered as a String, which CarbonActivityQuote parses as JSON.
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
            // A parse failure goes to onError2 with the raw response. The debug log runs only on
            // success.
            val quote = CarbonActivityQuote(result.responseData())
            callback.onSuccess(quote)
            CommonUtils.logDebug("Received JSON: ${result.responseData()}")
        } catch (e: JSONException) {
            callback.onError2("Service response (${result.responseData()}) processing error: ${e.message}")
        }
    }
}
