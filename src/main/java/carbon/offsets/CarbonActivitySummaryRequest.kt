package carbon.offsets

import app.request.HttpRequestExecutorProvider
import app.service.request.BaseSsoImageRequest
import app.service.request.CallbackDelegate
import app.http2.HttpCallback
import utils.StringCallback

/**
 * Asks the carbon offsets service of the REST API for the offset summary of an account: of one year, or of all years when year is null.
 */
internal class CarbonActivitySummaryRequest(restApiUrl: String, accountId: String, year: Int?, callback: StringCallback) : BaseSsoImageRequest(
    "CarbonActivitySummaryRequest",
    restApiUrl.trimEnd('/') + "/impact/carbon/summary?account=$accountId${if (year != null) "&year=$year" else ""}",
    null,
    null,
    CallbackDelegate(callback),
    HttpRequestExecutorProvider.RequestType.CARBON
) {
    override fun buildRequest(callback: StringCallback): HttpCallback = CarbonActivitySummarySsoCallback(callback, this)
}
