/*
 * Hosts a web sign-up page inside a toolbar activity. createIntent builds the page URL from the
 * global-trader or impact base link, appends the advertising id, a fids tag and hardware info,
 * marks SSO to be skipped, and stores these WebAppParams in the intent extras, which
 * createMainFragment passes unchanged to a SignUpFragment. The toolbar's done button reports the
 * close to the fragment's subscription before finishing the activity. When a startup mode arrives,
 * the activity collapses to the facade's collapse target.
 */
package atws.impact.welcome.signup

import app.nav.AppFacade
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import atws.activity.base.ActivityCollapser
import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity
import atws.app.R
import atws.shared.app.Analytics
import atws.shared.app.AppStartupParamsMgr
import atws.shared.util.LinksUtils
import atws.shared.web.WebAppParams
import control.AppType
import utils.UrlBuilder

class SignUpActivity : RestWebAppToolbarActivity() {
    override fun createMainFragment(): SignUpFragment {
        val signUpFragment = SignUpFragment()
        // The fragment's arguments are the whole extras bundle, including the WebAppParams stored
        // by createIntent.
        signUpFragment.setArguments(intent.extras)
        return signUpFragment
    }

    override fun isImpactApp() = false

    override fun getHeaderLayoutRes() = R.layout.window_title_impact_signup

    override fun onCreateContent(bundle: Bundle?) {
        super.onCreateContent(bundle)
        // The close is reported before finishWebActivity; each ?. call skips the rest when the
        // toolbar, the done view, the fragment or its subscription is missing.
        getToolbar()?.findViewById<View>(R.id.done)?.setOnClickListener { view: View ->
            (mainFragment as SignUpFragment?)?.getSubscription()?.onCloseRequested()
            finishWebActivity()
        }
    }

    override fun proceedWithStartupMode(startupMode: AppStartupParamsMgr.StartupMode?) {
        super.proceedWithStartupMode(startupMode)
        // A null startup mode gets only the base handling, with no collapse.
        if (startupMode != null) {
            ActivityCollapser.getInstance().collapse(this, AppFacade.getInstance().getCollapseTarget())
        }
    }

    override fun hasPendingWork() = false

    override fun onFragmentsChanged() {
        // do nothing
    }

    override fun getSubscriptionName() = "SignUpActivity"

    companion object {
        /**
         * Gives "IMPACT_CAROUSEL_INTERACTION:1" once the carousel interaction event has been
         * reported, and "IMPACT_CAROUSEL_INTERACTION:0" before that.
         */
        private fun carouselInteractionTag() =
            "IMPACT_CAROUSEL_INTERACTION:" + if (Analytics.Event.CAROUSER_INTERACTION.reported()) "1" else "0"

        fun createIntent(activity: Context): Intent {
            val webAppParams = WebAppParams()
            // The !! throws NullPointerException if the chosen link getter returns null.
            webAppParams.setBaseUrl(
                StringBuilder(
                    if (AppType.globalTrader()) LinksUtils.getGlobalTraderUrl()!! else LinksUtils.getImpactUrl()!!
                ).apply {
                    // All three appends write onto the same builder in this order before it
                    // becomes the base URL.
                    UrlBuilder.appendAdvertisingId(this)
                    UrlBuilder.appendFids(this, carouselInteractionTag())
                    UrlBuilder.appendHardwareInfo(this)
                }.toString()
            )
            webAppParams.setSkipSsoAuthentication(true)
            return Intent(activity, SignUpActivity::class.java).putExtra("atws.activity.webapp.url.data", webAppParams)
        }

        fun start(activity: Activity) = activity.startActivity(createIntent(activity))

        fun startFromFragment(fragment: Fragment) = fragment.startActivity(createIntent(fragment.requireContext()))
    }
}
