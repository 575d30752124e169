/*
 * Singleton that sends watchlist requests through AppFacade.login and turns the replies into typed
 * results for a StringCallback. sendRequest wraps the caller's callback: a transport error, an
 * ErrorResponse body, a null from the parse lambda or an exception while parsing all end in
 * callback.onError2(null), and only a parsed value reaches callback.onResult. The public methods
 * pick the HTTP method, path, params and parse lambda.
 */
package watchlist

import org.json.JSONObject
import results.DeleteResult
import utils.AppFacade
import utils.PrefixedLogger2
import utils.StringCallback

internal enum class WatchlistRestApiManager {
    INSTANCE;

    private val logger = PrefixedLogger2(WatchlistRestApiManager::class.java.simpleName)

    private fun <T : Any> sendRequest(method: String, url: String, params: Map<String, String>? = null, callback: StringCallback, parse: (JSONObject) -> T?) {
        AppFacade.login(url,
            null,
            method,
            null,
            params,
            object : StringCallback {
                // The error text is only logged; the caller always receives null.
                override fun onError2(error: String?) {
                    logger.info(error)
                    callback.onError2(null)
                }

                override fun onResult(result: Any?) {
                    parseResult(result as String)
                }

                private fun parseResult(result: String) {
                    try {
                        val jsonObject = JSONObject(result)
                        // Checked before parse: an object with the single field "error" counts as
                        // failure even if parse could read it.
                        val err = ErrorResponse.parseOrNull(jsonObject)
                        if (err != null) {
                            logger.info("Received error response from backend: ${err.error}")
                            onError2(null)
                            return
                        }

                        val parsed = parse(jsonObject)
                        if (parsed == null) {
                            logger.info("Failed to parse response")
                            onError2(null)
                            return
                        }
                        // The parsed object is passed on as is, so callers cast it to the type
                        // their parse lambda returns.
                        callback.onResult(parsed)

                    } catch (e: Exception) {
                        logger.info("Failed to parse watchlist Rest Api result: ${e.message}")
                        onError2(null)
                    }
                }
            })
    }

    fun deleteWatchlistById(id: String, callback: StringCallback) {
        sendRequest("DELETE",
            URL_DELETE,
            mapOf("id" to id),
            callback) {
            // Beyond the error check the body is not read; any other JSON object yields a
            // DeleteResult.
            DeleteResult()
        }
    }

    fun getWatchlistList(callback: StringCallback) {
        sendRequest("GET",
            URL_LIST,
            callback = callback) {
            // A list body without a valid "watchlists" array throws inside parse and ends in
            // onError2.
            WatchlistListResponse.parse(it)
        }
    }

    companion object {
        private const val URL_COMMON = "/tws.proxy/ccpgw/watchlist/"
        private const val URL_LIST = URL_COMMON + "list"
        private const val URL_DELETE = URL_COMMON + "delete"
    }
}
