package atws.activity.melneno.restapiwebapp.forecast.v1

import android.os.Bundle
import atws.activity.base.IAccountChooserProvider
import atws.activity.base.StateFlags
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import melneno.RestWebAppName
import melneno.WebAppType
import utils.FeaturesHelper

/**
 * The forecast trader web app. Subclasses bring their own subscription; this one loads the
 * forecast trader at the relative address of its arguments.
 */
open class ForecastMarketsWebAppFragment<T : RestWebAppSubscription> : RestWebAppFragment<T>() {

    override fun getWebAppType(): WebAppType = WebAppType.RestApi_SSO_JSI

    override fun getTitle(): String = FeaturesHelper.ABStrings.ForecastTraderLabels.FORECASTS_LABEL.get()

    /**
     * The page is ready.
     */
    open fun onDataReady() {
        (activity as? atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity)?.onFragmentsChanged()
    }

    /**
     * Whether the page is loaded again when the screen comes back.
     */
    open fun allowsRefresh(): Boolean = true

    override fun shouldReloadOnResume(): Boolean = allowsRefresh()

    /**
     * Whether the account chooser shows a placeholder instead of an account.
     */
    open fun isAccountPlaceholderShown(): Boolean = !hasAccountChooserContainer()

    private fun hasAccountChooserContainer(): Boolean = parentFragment is IAccountChooserProvider

    /**
     * How the screen navigates: full navigation by default.
     */
    open fun getNavigationMode(): StateFlags = StateFlags.FULL

    override fun showError(msg: String?, redirectResult: Int?) {
        super.showError(msg, redirectResult)
        if (redirectResult == null) {
            onDataReady()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?): T =
        ForecastTraderSubscription(key, webAppParams) as T

    class ForecastTraderSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {
        override fun createUrlLogic(): RestWebAppUrlLogic =
            RestWebAppInitDataLogic(this, RestWebAppName.FORECAST_TRADER, initData)

        override fun getSubscriptionName(): String = "ForecastTraderSubscription"
    }

    companion object factory {
        /**
         * The arguments of the web app: its relative address and the extra query.
         */
        @JvmStatic
        fun createArguments(url: String?, params: String?): Bundle = Bundle().apply {
            putParcelable("atws.activity.webapp.url.data", WebAppParams().setRelUrl(url).setExtraParamsFormatted(params))
        }
    }
}
