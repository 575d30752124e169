/*
 * Builds a JSON service request for top impact companies in the industry named by the callback's
 * key, starting at offset startWith. The path depends on AppType.globalTrader(), and a null
 * baseUrl falls back to a default host.
 */
package atws.impact.search

import control.AppType
import app.request.HttpRequestExecutorProvider
import app.service.request.CallbackDelegate
import app.service.request.JsonServiceRequest
import atws.impact.search.ImpactQueryContractSubscription as TopImpactCompanies

open class TopImpactCompaniesRequest(
    account: String?,
    baseUrl: String?,
    callback: TopImpactCompanies.KeyedCallback,
    startWith: Int
) : JsonServiceRequest(
    "TopImpactCompaniesRequest",
    "${baseUrl ?: "https://dam.example/"}$COMPANIES_PATH?account=${account}&industry=${callback.key}&startWith=$startWith",
    null,
    null,
    CallbackDelegate(callback),
    HttpRequestExecutorProvider.RequestType.SEARCH
) {
    /**
     * A fixed value, so every instance has the same cache key whatever its account, industry or
     * offset.
     */
    override val cacheKey: String get() = "TopImpactCompaniesSSOCallback"

    companion object {
        private val COMPANIES_PATH: String =
            if (AppType.globalTrader()) "tws.proxy/impact/gt/top/companies" else "tws.proxy/impact/top/companies"
    }
}
