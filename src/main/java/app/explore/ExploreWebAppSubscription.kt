/*
 * Handles custom data messages from the explore web app. Each of five known actions becomes a
 * backend request sent through Control, paired with an ExploreJSONCommand that carries this
 * subscription, the request id and the sub-type. Any other action goes to the superclass. The
 * subscription registers itself with SubscriptionMgr as soon as it is built. ExploreUrlLogic
 * composes the page URL from authorization flags that it reads from Control on every call.
 */
package app.explore

import app.scanner.ScannerFiltersRequest
import app.attrs.SubscriptionMgr
import x2.UrlBuilderBase
import app.webapp.WebAppHost
import atws.activity.melneno.WebDrivenView
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.lens.LensCustomSentDataWebApp
import atws.impact.explore.ExploreTopDialects
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import melneno.ImpactExploreRequest
import melneno.WebDrivenCommand

class ExploreWebAppSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) : LensCustomSentDataWebApp(key, params),
    WebAppHost {

    init {
        // Registration runs in the constructor, so it happens before any message is handled.
        SubscriptionMgr.setSubscription(this)
    }

    override fun getSubscriptionName(): String = "ExploreWebAppSubscription"

    override fun getCommandType(): WebDrivenCommand.Type = WebDrivenCommand.Type.IMPACT_EXPLORE

    /**
     * Every known action returns null, even when no view exists and nothing is sent; only
     * unmatched actions reach the superclass result.
     */
    override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?): String? {
        // The view is read once, so all branches check the same snapshot; when it is null, the
        // branch logs an error instead of sending a request.
        val view = webAppView

        when (action) {
            ExploreTopDialects.TOP_MARKET_MOVERS.actionName() -> {
                if (view != null) {
                    val data = rawMessage.optJSONObject("data")
                    // A missing "data" object gives a null industry, which ExploreRequest skips.
                    val industry = data?.optString("industry")

                    val request = ExploreRequest(industry, ExploreTopDialects.TOP_MARKET_MOVERS)

                    // The request and its command are sent together, with the command holding the
                    // request's id and the top-market-movers sub-type.
                    control.Control.getInstance().sendMessage(
                        request,
                        ExploreJSONCommand(
                            this,
                            request.requestId(),
                            ExploreTopDialects.TOP_MARKET_MOVERS
                        )
                    )
                } else {
                    logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                }
                return null
            }

            // IPOs take no industry filter, so a plain ImpactExploreRequest built from the code
            // name alone is sent.
            ExploreTopDialects.IPOS.actionName() -> {
                if (view != null) {
                    val request = ImpactExploreRequest(ExploreTopDialects.IPOS.codeName())

                    control.Control.getInstance().sendMessage(
                        request,
                        ExploreJSONCommand(this, request.requestId(), ExploreTopDialects.IPOS)
                    )
                } else {
                    logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                }
                return null
            }

            // Same flow as top market movers, including the optional industry filter, but with the
            // ESG sub-type.
            ExploreTopDialects.TOP_ESG.actionName() -> {
                if (view != null) {
                    val data = rawMessage.optJSONObject("data")
                    val industry = data?.optString("industry")

                    val request = ExploreRequest(industry, ExploreTopDialects.TOP_ESG)

                    control.Control.getInstance().sendMessage(
                        request,
                        ExploreJSONCommand(this, request.requestId(), ExploreTopDialects.TOP_ESG)
                    )
                } else {
                    logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                }
                return null
            }

            // Scanner filters use a ScannerFiltersRequest rather than an explore request, yet the
            // reply is still handled by an ExploreJSONCommand.
            ExploreTopDialects.SCANNER_FILTERS_STOCKS.actionName() -> {
                if (view != null) {
                    val request = ScannerFiltersRequest(ExploreTopDialects.SCANNER_FILTERS_STOCKS.codeName())

                    control.Control.getInstance().sendMessage(
                        request,
                        ExploreJSONCommand(this, request.requestId(), ExploreTopDialects.SCANNER_FILTERS_STOCKS)
                    )
                } else {
                    logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                }
                return null
            }

            // Like IPOs, most-active options sends an unfiltered ImpactExploreRequest.
            ExploreTopDialects.MOST_ACTIVE_OPTIONS.actionName() -> {
                if (view != null) {
                    val request = ImpactExploreRequest(ExploreTopDialects.MOST_ACTIVE_OPTIONS.codeName())

                    control.Control.getInstance().sendMessage(
                        request,
                        ExploreJSONCommand(this, request.requestId(), ExploreTopDialects.MOST_ACTIVE_OPTIONS)
                    )
                } else {
                    logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                }
                return null
            }
        }

        // Unmatched actions, including a null action, fall through to the superclass.
        return super.preProcessCustomSentData(rawMessage, action)
    }

    override fun createUrlLogic(): RestWebAppUrlLogic = ExploreUrlLogic()

    /**
     * Built from this subscription and its init data, or empty data when there is none.
     */
    inner class ExploreUrlLogic : UrlBuilderBase(this@ExploreWebAppSubscription, initDataOrEmpty) {

        // Availability depends only on SSO being disabled.
        override fun isAvailable(): Boolean = WebDrivenView.isSsoDisabled()

        fun supportsOptions(): Boolean = control.Control.getInstance().authStore().optionsSupported()

        override fun isDisplayEnabled(): Boolean = control.Control.getInstance().authStore().exploreEnabled()

        override fun composeUrl(holder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
            // Flags are appended to the base URL: showIaAd only when allowed, showPopular and
            // showScanner always, and supportsOpt only when options are supported.
            val urlStringBuilder = super.composeUrl(holder)
            if (control.Control.getInstance().authStore().iaAdAllowed()) {
                utils.UrlBuilder.appendBoolean(urlStringBuilder, "showIaAd", true)
            }
            utils.UrlBuilder.appendBoolean(urlStringBuilder, "showPopular", true)
            utils.UrlBuilder.appendBoolean(urlStringBuilder, "showScanner", true)
            if (supportsOptions()) {
                // Example: if options are supported but not permitted, supportsOpt gets "blocked";
                // if they are supported and permitted, it gets "true".
                val sVal = if (control.Control.getInstance().authStore().optionsPermitted()) "true" else "blocked"
                utils.UrlBuilder.appendParam(urlStringBuilder, "supportsOpt", sVal)
            }
            return urlStringBuilder
        }
    }

    companion object
}
