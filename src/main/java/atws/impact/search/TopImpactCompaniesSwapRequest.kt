/*
 * Builds the JSON service request for companies to swap for a given contract. The callback key is
 * the "similar to" prefix followed by a conid, and only the conid is sent. buildKey makes such
 * keys and keyMarker exposes the prefix so other code can recognise them.
 */
package atws.impact.search

import control.AppType
import app.request.HttpRequestExecutorProvider
import app.service.request.CallbackDelegate
import app.service.request.JsonServiceRequest
import atws.impact.search.ImpactQueryContractSubscription as TopImpactCompanies

class TopImpactCompaniesSwapRequest(
    account: String?,
    baseUrl: String?,
    callback: TopImpactCompanies.KeyedCallback,
    startWith: Int
) : JsonServiceRequest(
    "TopImpactCompaniesRequest",
    "${baseUrl ?: "https://dam.example/"}$SWAP_PATH?account=${account}&conid=${
        stripPrefix(
            callback.key
        )
    }&startWith=$startWith",
    null,
    null,
    CallbackDelegate(callback),
    HttpRequestExecutorProvider.RequestType.SEARCH
) {
    /**
     * Differs from the key used by TopImpactCompaniesRequest, so the two request kinds never share
     * a cache key.
     */
    override val cacheKey: String get() = "TopImpactCompaniesSwapSSOCallback"

    companion object {
        private val SIMILAR_TO_PREFIX = "SIMILAR_TO_"

        private val SWAP_PATH: String =
            if (AppType.globalTrader()) "tws.proxy/impact/gt/top/swap" else "tws.proxy/impact/top/swap"

        /**
         * buildKey(123) gives "SIMILAR_TO_123", which stripPrefix turns back into "123".
         */
        fun buildKey(conid: Int): String {
            return "${getPrefix()}$conid"
        }

        // The callback key carries the prefix; the request wants the bare conid
        private fun stripPrefix(conid: String?): String? {
            return conid?.removePrefix(getPrefix())
        }

        private fun getPrefix(): String {
            return SIMILAR_TO_PREFIX
        }

        /**
         * The part of a callback key that marks a "similar to" request.
         */
        fun keyMarker(): String = getPrefix()
    }

}
