/*
 * Runs a REST-API SSO web app whose subscription is built from the fragment's WebAppParams plus
 * the close-lots flag in its arguments. The web app processor gets a feature map saying whether
 * tax-lot close trades are supported. The account chooser is shown and found through static
 * IAccountChooserProvider helpers. Back uses native handling. When a relogin started by a
 * background gesture comes back with OK or cancelled, the hosting activity is finished.
 */
package atws.activity.melneno.restapiwebapp.priteno

import android.app.Activity
import android.content.Intent

import atws.activity.base.IAccountChooserProvider
import atws.activity.base.StateFlags
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.util.ActivityRequestCodes
import atws.shared.web.WebAppParams

import utils.FeaturesHelper

import app.priteno.PriteNoSubscription

import melneno.WebAppType

internal class PriteNoWebAppFragment : RestWebAppFragment<PriteNoSubscription>(), IAccountChooserProvider {
	override fun getWebAppType(): WebAppType = WebAppType.RestApi_SSO
	val shouldRedirectToWebAppOnSsoRedirect: Boolean = true
	val supportReloadOnLocalhostNetworkChange: Boolean = true

	override fun createSubscription(sk: SubscriptionKey, webAppParams: WebAppParams?): PriteNoSubscription {
		webAppParams ?: run {
			// Null params stop subscription creation outright, so a subscription never exists
			// without WebAppParams.
			throw IllegalArgumentException("Conid is mandatory for every webapp.")
		}
		// A missing flag or missing arguments mean false, matching the default the container uses
		// for the same key.
		return PriteNoSubscription(sk, webAppParams, arguments?.getBoolean(IS_CLOSE_LOTS_MODE) ?: false)
	}

	override fun createWebAppProcessor(): Gen2BaseWebAppProcessor {
		// A single-entry map, and the same instance is passed for both processor parameters.
		val features = mapOf(FEATURE_IS_SELL_SHORT_ENABLED to FeaturesHelper.instance().isTaxLotCloseTradeSupported())
		return Gen2BaseWebAppProcessor(this, features, features)
	}

	fun getWebAppName() = "PriteNoWebAppFragment"

	override fun setAccountChooserVisible(visible: Boolean) {
		IAccountChooserProvider.setAccountChooserVisibility(this, visible)
	}

	override fun getAccountChooserView() = IAccountChooserProvider.findAccountChooser(this)

	override fun isSearchVisible() = false

	override fun getBackAction(): StateFlags = StateFlags.NATIVE_BACK

	override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == ActivityRequestCodes.REQUEST_RELOGIN_ON_BACKGROUND_BY_GESTURE) {
			// Any other result code leaves the activity open, and super still receives every
			// result after the finish call.
			if (resultCode == Activity.RESULT_OK || (resultCode == Activity.RESULT_CANCELED)) {
				requireActivity().finish()
			}
		}
		super.onActivityResult2(requestCode, resultCode, data)
	}

	companion object {
		/**
		 * Argument key read here and by PriteNoContainerFragment, where true also turns the
		 * account chooser off.
		 */
		const val IS_CLOSE_LOTS_MODE = "closeLotsMode"
		const val FEATURE_IS_SELL_SHORT_ENABLED = "supportsTaxLotCloseTrade"
	}
}
