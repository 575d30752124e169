/*
 * Runs the share-trade web app as a REST API SSO web app, not live, inside
 * SharePostTradeBottomSheet. The instance is retained and the subscription is kept across
 * recreation, and the parent sheet destroys it in onDestroy. The web view height is fixed to a
 * share of the screen, and closing the web app dismisses the parent sheet. The subscription is
 * built from the WebAppParams passed in as init data.
 */
package atws.activity.shareposttrade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.base.BaseFragmentLogic
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.ScreenMetrics
import atws.shared.web.WebAppParams
import webapp.sharepost.SharePostTradeSubscription
import melneno.WebAppType

class SharePostTradeWebAppFragment : RestWebAppFragment<SharePostTradeSubscription>(),
        WebDrivenFragment.WebDrivenFragmentListener {

    override public fun onCreateGuarded2(savedInstanceState: Bundle?) {
        super.onCreateGuarded2(savedInstanceState)
        // Retaining the instance keeps the fragment, and with it the subscription, across
        // configuration changes.
        this.retainInstance = true
    }

    override fun getSubscriptionName() = "SharePostTradeWebAppFragment"

    override fun webAppType() = WebAppType.RestApi_SSO

    override fun live() = false

    override fun createFragmentHelper(): BaseFragmentLogic {
        return object : BaseFragmentLogic(this, getModel2()) {
            /**
             * Keeping the subscription means this fragment does not release it on its own, which
             * is why SharePostTradeBottomSheet.onDestroy destroys it.
             */
            override fun keepsSubscription() = true
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateViewGuarded(inflater, container, savedInstanceState).apply {
            // The web view takes 90% of the screen height
            webView()?.let {
                // For example, a screen height of 2000 pixels gives a web view height of 1800.
                it.layoutParams.height = (ScreenMetrics.screenHeight() * 0.9).toInt()
            }
        }
    }

    override fun closeWebApp() {
        val parent = parentFragment
        // When the fragment is hosted by anything other than the bottom sheet, nothing is closed
        // and only a warning is logged.
        if (parent is SharePostTradeBottomSheet) parent.dismissSheet() else log.warning("SharePostTrade webapp fragment's parent fragment is not available.")
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, initData: WebAppParams?): SharePostTradeSubscription =
            requireNotNull(initData) { "initData is null" }.let {
                SharePostTradeSubscription(key, it)
            }
}
