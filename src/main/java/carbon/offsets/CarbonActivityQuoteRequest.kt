package carbon.offsets

import app.request.HttpRequestExecutorProvider
import app.service.request.BaseSsoImageRequest
import app.service.request.CallbackDelegate
import app.http2.HttpCallback
import utils.StringCallback

/**
 * Asks the carbon offsets service of the REST API for the price at which the account can buy offsets.
 */
internal class CarbonActivityQuoteRequest(restApiUrl: String, accountId: String, callback: StringCallback) : BaseSsoImageRequest(
    "CarbonActivityQuoteRequest",
    restApiUrl.trimEnd('/') + "/impact/carbon/quote?account=$accountId",
    null,
    null,
    CallbackDelegate(callback),
    HttpRequestExecutorProvider.RequestType.CARBON
) {
    override fun buildRequest(callback: StringCallback): HttpCallback = CarbonActivityQuoteSsoCallback(callback, this)
}
