/*
 * Shows the Trade Worldwide REST-API SSO web app with a plain BaseWebAppSubscription built from
 * the given params. It uses an anonymous processor with no feature maps. The instance is retained
 * across activity recreation, and the title comes from a string resource. On back it asks the nav
 * menu to confirm exit, or only logs when no activity is attached.
 */
package atws.activity.melneno.restapiwebapp.tradeworldwide

import android.os.Bundle

import atws.activity.navmenu.NavMenuHandler
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams

import resources.StringResources

import atws.activity.melneno.BaseWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription

import melneno.WebAppType

class TradeWorldwideFragment : RestWebAppFragment<RestWebAppSubscription>() {

	override fun getWebAppType(): WebAppType = WebAppType.RestApi_SSO
	val shouldRedirectToWebAppOnSsoRedirect: Boolean = true

	/**
	 * Both feature maps are null here, unlike PriteNo; the subclass only adds isGen2WebApp
	 * returning true.
	 */
	override fun createWebAppProcessor(): Gen2BaseWebAppProcessor = object : Gen2BaseWebAppProcessor(this, null, null) {
		fun isGen2WebApp() = true
	}

	override fun onCreateGuarded(savedInstanceState: Bundle?) {
		super.onCreateGuarded(savedInstanceState)
		// Set after super.onCreateGuarded, so the fragment instance and its state survive
		// configuration changes instead of being recreated.
		retainInstance = true
	}

	override fun createSubscription(sk: SubscriptionKey, webAppParams: WebAppParams?): RestWebAppSubscription? {
		return BaseWebAppSubscription(sk, webAppParams)
	}

	override fun getTitle(): String {
		return StringResources.getString(R.string.TRADE_WORLDWIDE)
	}

	override fun isFeedbackHidden() = false

	override fun isSearchVisible() = false

	fun finishOnBackPress() {
		// With no attached activity, nothing is confirmed or closed; the call is only logged.
		baseActivity?.let { baseActivity ->
			NavMenuHandler.confirmExit(baseActivity, baseActivity.navMenuController)
		} ?: run {
			getLog().info(".onFinishWebApp can't send back press due activity is null")
		}
	}

	fun getWebAppName() = "TradeWorldwideFragment"

}
