/*
 * Builds a login-type JSON service request for the user's global watchlist, using a fixed default
 * host when baseUrl is null, and reports the response through the string callback.
 */
package atws.shared.ccpcloud

import app.request.HttpRequestExecutorProvider
import app.service.request.CallbackDelegate
import app.service.request.JsonServiceRequest
import utils.StringCallback

class TopDefaultWatchlistRequest(baseUrl: String?, callback: StringCallback) : JsonServiceRequest("TopDefaultWatchlistRequest", (baseUrl ?: "https://api.broker.example/") + "tws.proxy/impact/user/globalwatchlist", null, null, CallbackDelegate(callback), HttpRequestExecutorProvider.RequestType.LOGIN) {
    /**
     * Constant key, so every instance shares one cache entry whatever base URL it was built with.
     */
    override val cacheKey: String
        get() = "TopDefaultWatchlistRequest"
}
