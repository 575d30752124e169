package carbon.offsets

import app.http2.BaseHttpResult
import app.http2.HttpCallback
import app.request.HttpRequestExecutorProvider
import app.service.request.BaseSsoImageRequest
import app.service.request.CallbackDelegate
import app.service.request.SsoAuthCallback
import org.json.JSONException
import utils.StringCallback

/**
 * Asks the carbon offsets service for its library: the kinds of projects that offsets go to, with
 * the tons of CO2 that one unit of each stands for.
 */
internal class CarbonLibraryRequest(restApiUrl: String, callback: StringCallback) : BaseSsoImageRequest(
    "CarbonLibraryRequest",
    restApiUrl.trimEnd('/') + "/impact/carbon/library",
    null,
    null,
    CallbackDelegate(callback),
    HttpRequestExecutorProvider.RequestType.CARBON
) {
    override fun buildRequest(callback: StringCallback): HttpCallback = LibrarySsoCallback(callback, this)

    class LibrarySsoCallback(callback: StringCallback, request: CarbonLibraryRequest) :
        SsoAuthCallback("CarbonLibrarySSOCallback", callback, request) {

        /**
         * The result is the BaseHttpResult of the call; its body (the second string) is the JSON
         * library.
         */
        override fun onResult(t: Any) {
            applySsoParams(t as BaseHttpResult)
        }

        override fun applySsoParams(result: BaseHttpResult) {
            super.applySsoParams(result)
            try {
                callback.onResult(CarbonOffsetsService.CarbonLibrary(result.secondString))
            } catch (e: JSONException) {
                callback.onError2("Service response (${result.secondString}) processing error: ${e.message}")
            }
        }
    }
}
