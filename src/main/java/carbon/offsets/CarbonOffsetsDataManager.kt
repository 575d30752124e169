package carbon.offsets

import android.content.Context
import ssoserver.RestWebAppSsoParamsMgr
import utils.StringCallback

/**
 * Sends the requests of the carbon offsets service once the address of the REST API is known: each
 * request waits for the SSO parameters and then goes out with them.
 */
object CarbonOffsetsDataManager {

    /**
     * The offsets of the account over all years.
     */
    @JvmStatic
    fun requestCarbonActivitySummary(restApiUrl: String, context: Context, accountId: String, callback: StringCallback) {
        send(context, CarbonActivitySummaryRequest(restApiUrl, accountId, null, callback))
    }

    @JvmStatic
    fun requestCarbonActivitySummaryForYear(restApiUrl: String, context: Context, accountId: String, year: Int, callback: StringCallback) {
        send(context, CarbonActivitySummaryRequest(restApiUrl, accountId, year, callback))
    }

    @JvmStatic
    fun requestTransactionHistory(restApiUrl: String, context: Context, accountId: String, callback: StringCallback) {
        send(context, TransactionHistoryRequest(restApiUrl, accountId, callback))
    }

    @JvmStatic
    fun requestCarbonLibrary(restApiUrl: String, context: Context, callback: StringCallback) {
        send(context, CarbonLibraryRequest(restApiUrl, callback))
    }

    private fun send(context: Context, request: RestWebAppSsoParamsMgr.ISsoParametersListener) {
        RestWebAppSsoParamsMgr.requestParams(context, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request)
    }
}
