package carbon.offsets

import app.http2.BaseHttpResult
import app.logging.StringUtils
import app.service.request.SsoAuthCallback
import utils.CommonUtils
import utils.StringCallback
import org.json.JSONException

/** SSO callback that receives the response as a String in JSON format and passes the parsed
 *  transaction history to the callback.
 */
internal class TransactionHistorySsoCallback(callback: StringCallback, request: TransactionHistoryRequest) :
    SsoAuthCallback("TransactionHistorySSOCallback", callback, request) {

    /**
     * The result is the BaseHttpResult of the call; its body (the second string) is the JSON.
     */
    override fun onResult(t: Any) {
        applySsoParams(t as BaseHttpResult)
    }

    override fun applySsoParams(result: BaseHttpResult) {
        super.applySsoParams(result)
        try {
            val historyResult = TransactionHistoryResult(result.secondString)
            // an empty error code and message mean the request succeeded
            if (StringUtils.isEmpty(historyResult.code) && StringUtils.isEmpty(historyResult.message)) {
                callback.onResult(historyResult)
            } else {
                CommonUtils.logError("Carbon Offsets Transaction History request returned error. " +
                        "Code: ${historyResult.code}, message: ${historyResult.message}")
                callback.onError2(historyResult.message)
            }
            // Logged after either branch, but not when parsing throws.
            CommonUtils.logDebug("Received JSON: ${result.secondString}")
        } catch (e: JSONException) {
            callback.onError2("Service response (${result.secondString}) processing error: ${e.message}")
        }
    }
}
