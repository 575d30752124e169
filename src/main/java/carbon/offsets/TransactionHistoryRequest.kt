package carbon.offsets

import app.request.HttpRequestExecutorProvider
import app.service.request.BaseSsoImageRequest
import app.service.request.CallbackDelegate
import app.http2.HttpCallback
import utils.StringCallback

/**
 * Asks the carbon offsets service of the REST API for the offset transactions of an account.
 */
internal class TransactionHistoryRequest(restApiUrl: String, accountId: String, callback: StringCallback) : BaseSsoImageRequest(
    "TransactionHistoryRequest",
    restApiUrl.trimEnd('/') + "/impact/carbon/transactions?account=$accountId",
    null,
    null,
    CallbackDelegate(callback),
    HttpRequestExecutorProvider.RequestType.CARBON
) {
    override fun buildRequest(callback: StringCallback): HttpCallback = TransactionHistorySsoCallback(callback, this)
}
