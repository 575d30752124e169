/*
 * Hosts the ads web app as a RestWebAppFragment bound to an AdsSubscription. It reports SSO
 * support and the RestApi_SSO web app type, keeps its instance across configuration changes and
 * hides the WebView's scrollbars. Its processor is created with a single parameter, the user name
 * pair.
 */
package atws.activity.melneno.restapiwebapp.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.component1
import androidx.core.util.component2
import app.ads.AdsSubscription
import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import org.json.JSONException
import melneno.WebAppType

class AdsFragment : RestWebAppFragment<AdsSubscription>() {
    override fun createSubscription(subsKey: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?): AdsSubscription {
        return AdsSubscription(subsKey, webAppParams)
    }

    override fun getLayoutResId(): Int = R.layout.web_driven_layout_section

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Keeps this fragment instance, and with it its subscription, when the activity is
        // recreated.
        retainInstance = true
    }

    override fun isSsoSupported(): Boolean = true

    override fun getWebAppType(): WebAppType? = WebAppType.RestApi_SSO

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateContentView(inflater, container, savedInstanceState)
        // If the base class has no WebView yet, the scrollbar settings are skipped and the view is
        // still returned.
        getWebView()?.apply {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
        }
        return view
    }

    override fun createWebAppProcessor(): Gen2BaseWebAppProcessor {
        // The pair is split with the androidx component1/component2 extensions and passed on as a
        // one-entry map.
        val (key, value) = WebDrivenSubscription.getUserName()
        return Gen2BaseWebAppProcessor.createWithParams(this, mapOf(key to value), null)
    }

    override fun getScreenName(): String = "AdsFragment"
}
