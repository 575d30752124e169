/*
 * Hosts a REST single-sign-on web app in a scrolling layout, backed by a
 * CarbonOffsetsSubscription. On creation the fragment is retained and reads subscription once, so
 * the subscription exists before the view is used. The subscription is built with the account
 * selected in Control at that moment.
 */
package atws.impact.carbonoffsets

import android.os.Bundle
import atws.activity.base.StateFlags
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import carbon.CarbonOffsetsSubscription
import control.Control
import melneno.WebAppType

class CarbonOffsetsWebAppFragment :
    RestWebAppFragment<CarbonOffsetsSubscription>() {

    override fun usesScrollingLayout() = true

    override fun getLayoutId() = R.layout.scrolling_web_driven_layout

    override fun onFragmentCreate(savedInstanceState: Bundle?) {
        super.onFragmentCreate(savedInstanceState)
        retainInstance = true
        // creates the subscription if it does not exist yet
        subscription
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?): CarbonOffsetsSubscription {
        // Only the account selected when the subscription is built is passed in; a later change of
        // selection is not read here.
        val account = Control.getInstance().selectedAccount()
        return CarbonOffsetsSubscription(createSubscriptionKey(), webAppParams, account)
    }

    override fun getLogName() = "CarbonOffsetsWebAppFragment"
    override fun getWebAppType() = WebAppType.RestApi_SSO
    override fun getWebAppAction(): StateFlags = StateFlags.SEND_ACTION_TO_WEB_APP
    override fun supportsRefresh() = true
    override fun isSubscriptionRequired() = true

    companion object {
        /**
         * The bundle becomes the arguments as given; a null bundle leaves the fragment without
         * arguments.
         */
        fun newInstance(bundle: Bundle?): CarbonOffsetsWebAppFragment {
            val f = CarbonOffsetsWebAppFragment()
            f.arguments = bundle
            return f
        }
    }
}
