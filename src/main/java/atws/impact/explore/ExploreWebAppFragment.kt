/*
 * Runs the Explore web content in a nested-scrolling web view layout with the RestApi_SSO_JSI web
 * app type. Its state flags report visible on the root screen and hidden anywhere else. The title
 * is blank when the URL display rules contain HIGHLIGHT_NAV_ITEM. Vertical scrolling shrinks or
 * expands the launchpad FAB when the host activity supports it. A REFRESH_WEB_APP activity result
 * sends a refresh action to the loaded web app, and every result is then passed on to super.
 */
package atws.impact.explore

import resources.StringResources
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import app.explore.ExploreWebAppSubscription
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.LaunchpadFabActivity
import atws.activity.base.StateFlags
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.component.NestedScrollingWebView
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.WebHtmlUtil
import atws.shared.web.WebAppParams
import atws.shared.web.WebViewFlag
import melneno.WebAppType

class ExploreWebAppFragment : RestWebAppFragment<ExploreWebAppSubscription>() {
    private val behaviorCallbacks: StateFlags = object : StateFlags() {
        // Both flags come from isRootScreen, so they are always opposite.
        override fun isHidden(): Boolean = !isRootScreen()
        override fun isVisible(): Boolean = isRootScreen()
    }

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        super.onCreateGuarded2(savedInstanceState)
        // Keeps this fragment instance when the activity is recreated, for example on rotation.
        retainInstance = true
    }

    override fun isNestedScrollEnabled(): Boolean = true

    override fun isFabEnabled(): Boolean = true

    override fun webLayoutId(): Int = R.layout.scrolling_web_driven_layout

    override fun webAppType(): WebAppType = WebAppType.RestApi_SSO_JSI

    override fun stateFlags(): StateFlags = behaviorCallbacks

    override fun getTitle(): String {
        // The display rules come from the same URL data as the rest of the arguments. The title is
        // an empty string when HIGHLIGHT_NAV_ITEM is set, and the localized Explore label
        // otherwise.
        return if (WebViewFlag.containsFlag(
                WebViewFlag.HIGHLIGHT_NAV_ITEM, WebHtmlUtil.getWebAppUrlData(arguments)?.displayRules))
            "" else StringResources.getString(R.string.IMPACT_EXPLORE_)!!
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): ExploreWebAppSubscription {
        // Builds the subscription from a key made by createSubscriptionKey and the given web app
        // params.
        return ExploreWebAppSubscription(createSubscriptionKey(), params)
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // The refresh message is sent only once the web app has loaded. Either way, the result
            // then goes to super.
            requestCode == ActivityRequestCodes.REFRESH_WEB_APP && isWebAppLoaded() -> sendToWebApp("""{"action":"refresh"}""")
        }
        super.onActivityResult2(requestCode, resultCode, data)
    }

    override fun setupWebView(webView: WebView) {
        // Only a NestedScrollingWebView gets a scroll listener. If the activity is not a
        // LaunchpadFabActivity, the safe cast makes each scroll event do nothing.
        if (webView is NestedScrollingWebView) {
            webView.setOnVerticalScrollChangeListener { l ->
                (activity as? LaunchpadFabActivity)?.shrinkExpandFab(webView)
            }
        }
    }

    override fun getSubscriptionName(): String = "ExploreWebAppFragment"

    companion object {
        val factory = Factory()

        class Factory {
            // The arguments are set as given, including null, and the fragment reads its web app
            // URL data from them.
            fun newInstance(arguments: Bundle?): ExploreWebAppFragment {
                return ExploreWebAppFragment().apply {
                    this.arguments = arguments
                }
            }
        }
    }

    override fun getToolbarBehavior() = BaseFragmentActivity.ToolbarBehavior.ALPHA
}
