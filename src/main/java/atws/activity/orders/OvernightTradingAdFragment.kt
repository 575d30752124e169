/*
 * Hosts a REST SSO web app fragment that shows an ad page from a given URL, with the web view's
 * scrollbars hidden. newInstance wraps the URL in WebAppParams and stores it in the fragment
 * arguments, and the base class then creates a subscription from those params.
 */
package atws.activity.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.base.OvernightTradingAdSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import melneno.WebAppType

class OvernightTradingAdFragment : RestWebAppFragment<OvernightTradingAdSubscription>() {

    override fun webAppType(): WebAppType = WebAppType.RestApi_SSO

    override fun layoutResId(): Int = R.layout.web_driven_layout_section

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, data: WebAppParams?): OvernightTradingAdSubscription =
            OvernightTradingAdSubscription(key, data)

    override fun loggerName(): String = "OvernightTradingAdFragment"

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        // If there is no web view yet, the scrollbar settings are skipped and the view is returned
        // as is.
        webView()?.apply {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
        }
        return view
    }

    companion object {
        @JvmStatic
        val fragmentTag: String = "OvernightTradingAdFragmentTag"

        /**
         * The URL is stored as a Parcelable under a fixed argument key, so it survives fragment
         * recreation along with the other arguments.
         */
        @JvmStatic
        fun newInstance(url: String): OvernightTradingAdFragment {
            val fragment = OvernightTradingAdFragment()
            val bundle = Bundle()
            val webAppParams = WebAppParams()
            webAppParams.setUrl(url)
            bundle.putParcelable("atws.activity.webapp.url.data", webAppParams)
            fragment.arguments = bundle
            return fragment
        }
    }
}
