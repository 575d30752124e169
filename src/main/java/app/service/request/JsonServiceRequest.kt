/*
 * Sends a service request through the SSO image request base and checks that the reply text is a
 * JSON object before handing it back. buildRequest wraps the caller's StringCallback in a
 * JsonServiceCall keyed by the subclass's cacheKey. When the HTTP result arrives, onResult passes
 * it to applySsoParams, which runs the base handling and then delivers or rejects the body.
 */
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
     * Subclasses supply this key, which is read each time buildRequest runs and becomes the call's
     * callback key.
     */
    abstract val cacheKey: String

    class JsonServiceCall(
        callback: StringCallback,
        request: JsonServiceRequest,
        callbackKey: String
    ) : SsoAuthCallback(callbackKey, callback, request) {

        override fun isRetryable() = true

        override fun onResult(t: Any) {
            applySsoParams(t as BaseHttpResult)
        }

        override fun applySsoParams(result: BaseHttpResult) {
            // Base SSO handling runs first; a body that parses as JSON goes to the callback as
            // its text, and a parse failure goes to the callback as an error.
            super.applySsoParams(result)
            try {
                // The parsed object is used only for the check and the log line, so the callback
                // still receives the original text rather than a re-serialized form.
                val json = JSONObject(result.secondString)
                logger.info(json.toString())
                callback.onResult(result.secondString)
            } catch (e: JSONException) {
                logger.error("Service response (${result.secondString}) processing error: ${e.message}")
                callback.onError2("Service response (${result.secondString}) processing error: ${e.message}")
            }
        }
    }
}
