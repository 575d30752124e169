/*
 * Subscribes a REST web app for the share-post-trade flow and tells the hosting fragment, when it
 * is a WebDrivenFragmentListener, once binding starts. Its URL logic targets the FORECAST_TRADER
 * web app and requires SSO. It leaves out the time zone, locale, theme and account parameters,
 * adds an "intent" parameter taken from the init data's side, and reports the conid as source id.
 */
package webapp.sharepost

import atws.activity.base.BaseActivity
import atws.activity.melneno.WebDrivenFragment.WebDrivenFragmentListener
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlBuilder
import melneno.RestWebAppName

class SharePostTradeSubscription(key: SubscriptionKey, webAppInitData: WebAppParams) : RestWebAppSubscription(key, webAppInitData) {
    private fun notifyFragment() {
        val fragment = getFragmentHost()?.getFragment4()
        if (fragment is WebDrivenFragmentListener) {
            fragment.onSubscriptionBound()
        }
    }

    /**
     * The base preBind runs first, so the fragment is notified only after the subscription's own
     * binding steps.
     */
    override fun preBind(activity: BaseActivity) {
        super.preBind(activity)
        notifyFragment()
    }

    override fun getSubscriptionName() = "SharePostTradeSubscription"

    /**
     * requireNotNull throws IllegalArgumentException with this message when initData is null, so
     * the URL logic cannot be built without init data.
     */
    override fun createUrlLogic(): RestWebAppUrlLogic {
        return ForecastTraderUrlLogic(
            requireNotNull(
                initData
            ) { "Webapp init data is mandatory" }
        )
    }

    inner class ForecastTraderUrlLogic(webAppInitData: WebAppParams) :
        RestWebAppInitDataLogic(this@SharePostTradeSubscription, RestWebAppName.FORECAST_TRADER, webAppInitData) {
        override fun isSsoRequired() = true
        override fun addTimeZoneParam() = false
        override fun addLocaleParam() = false
        override fun addThemeParam() = false
        override fun addAccountParam() = false
        fun appendDebugFlag() = false

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeUrl(holder: RestWebAppSsoParamsMgr.ParamsHolder): StringBuilder {
            // The intent parameter is appended after the base URL is composed; it is skipped when
            // initData is null.
            val sb = super.composeUrl(holder)
            this@SharePostTradeSubscription.initData?.let {
                UrlBuilder.appendParam(sb, "intent", it.side)
            }
            return sb
        }

        /**
         * Null when there are no web app params or no conid.
         */
        override fun getSourceId() = webAppParams?.conid
    }

}
