package app.service.request

import app.http2.BaseHttpResult
import app.http2.HttpCallback
import app.request.HttpRequestExecutorProvider
import org.json.JSONException
import org.json.JSONObject
import utils.StringCallback

abstract class JsonServiceRequest(
    serviceId: String,
    serviceUrl: String,
    params: Map<String, Any>?,
    designator: String?,
    proxy: CallbackDelegate,
    type: HttpRequestExecutorProvider.RequestType
) : BaseSsoImageRequest(serviceId, serviceUrl, params, designator, proxy, type) {

    override fun buildRequest(callback: StringCallback): HttpCallback {
        return JsonServiceCall(callback, this, cacheKey)
    }

    /**
     * Supplied by subclasses and passed as the callback key of each call.
     */
    abstract val cacheKey: String

    class JsonServiceCall(
        callback: StringCallback,
        request: JsonServiceRequest,
        callbackKey: String
    ) : SsoAuthCallback(callbackKey, callback, request) {

        override fun isRetryable() = true

        /**
         * Any result is cast to BaseHttpResult; another type throws ClassCastException.
         */
        override fun onResult(t: Any) {
            applySsoParams(t as BaseHttpResult)
        }

        override fun applySsoParams(result: BaseHttpResult) {
            // Base SSO handling runs first; the body is then parsed only for logging, and a parse
            // failure is logged, not thrown.
            super.applySsoParams(result)
            try {
                val json = JSONObject(result.secondString)
                logger.info(json.toString())
            } catch (e: JSONException) {
                logger.error("Service response (${result.secondString}) processing error: ${e.message}")
            }
        }
    }
}
