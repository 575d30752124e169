/*
 * Shows the service agreement text as HTML in a LinkTextView, with two links whose targets come
 * from the language-dependent url properties of this fragment and of
 * ServiceAgreementWarningFragment. Taps on those links are intercepted and opened in the browser
 * through LinkLauncherHolder. The fragment uses the null subscription, so it holds no live data.
 */
package atws.activity.serviceagreement

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.locale.LanguageManager
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.component.LinkTextView
import links.LinkLauncherHolder
import resources.StringResources

class ServiceAgreementFragment : BaseFragment<BaseSubscription?>() {

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.service_agreement_fragment, container, false)
        val detailsText = view.findViewById<LinkTextView>(R.id.detailsText)
        // The first format argument is the warning fragment's url and the second is this
        // fragment's own url, so both link targets follow the current language.
        detailsText.text = Html.fromHtml(StringResources.getString(
            R.string.CN_SERVICE_AGREEMENT_BODY,
            ServiceAgreementWarningFragment.url,
            url
        ), +Html.FROM_HTML_MODE_COMPACT)
        // The interceptor receives each tapped url; handleServiceAgreementLink returns true only
        // for the two known urls.
        detailsText.setLinkInterceptor(::handleServiceAgreementLink, true)
        return view
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    override fun getSubscriptionName(): String = "ServiceAgreementFragment"

    companion object {
        /**
         * The getter runs on every access, so a language change takes effect without caching. The
         * default language selects one page and any other language selects the other.
         */
        val url: String
            get() {
                return if (LanguageManager.isDefaultLanguage()) {
                    "https://www.tradeplatform.example/en/index.php?f=47047"
                } else {
                    "https://www.tradeplatform.example/cn/index.php?f=47067"
                }
            }

        /**
         * Returns true after launching the browser for either known url, and false for any other
         * url, leaving it unhandled here.
         */
        fun handleServiceAgreementLink(url: String): Boolean {
            when (url) {
                ServiceAgreementWarningFragment.url -> {
                    LinkLauncherHolder.getLinkLauncher()
                        .launchBrowserUrl(ServiceAgreementWarningFragment.url, false)
                }
                // The parameter shadows the property, so `this.url` is needed to reach the
                // companion's url rather than compare the argument with itself.
                this.url -> {
                    LinkLauncherHolder.getLinkLauncher().launchBrowserUrl(this.url, false)
                }
                else -> return false
            }
            return true
        }
    }
}
