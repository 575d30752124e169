/*
 * Shows the screen that asks the user to accept the service agreement before the app continues.
 * The HTML text holds two links: the plain token SERVICE_AGREEMENT_LINK opens
 * ServiceAgreementActivity, and a language-dependent url opens in the browser. Accepting stores
 * the flag in ConfigStorage, starts LauncherActivity's startup intent and finishes the current
 * activity. Declining finishes the activity and ends the process. The handlers are private
 * extension functions in the companion object so they can use the fragment's activity.
 */
package atws.activity.serviceagreement

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.locale.LanguageManager
import atws.activity.base.BaseFragment
import atws.activity.launcher.LauncherActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.component.LinkTextView
import links.LinkLauncherHolder
import navigation.IntentHelper
import resources.StringResources
import kotlin.system.exitProcess

class ServiceAgreementWarningFragment : BaseFragment<BaseSubscription?>() {

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.service_agreement_warning_fragment, container, false)
        val detailsText = view.findViewById<LinkTextView>(R.id.detailsText)
        // SERVICE_AGREEMENT_LINK is passed as a format argument, so that link's target is the bare
        // token rather than a url, and the interceptor matches it literally.
        detailsText.text = Html.fromHtml(StringResources.getString(R.string.CN_SERVICE_AGREEMENT_WARNING,
            SERVICE_AGREEMENT_LINK, url),
            +Html.FROM_HTML_MODE_COMPACT)
        detailsText.setLinkInterceptor({ handleWarningLink(it) }, true)
        view.findViewById<Button>(R.id.btn_ok).setOnClickListener { onAcceptClick(it) }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { onDeclineClick(it) }
        return view
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    override fun getSubscriptionName(): String = "ServiceAgreementWarningFragment"

    companion object {
        private const val SERVICE_AGREEMENT_LINK = "SERVICE_AGREEMENT"

        /**
         * The getter runs on every access: the default language gives one page and any other
         * language gives the other.
         */
        val url: String
            get() {
                return if (LanguageManager.isDefaultLanguage()) {
                    "https://www.tradeplatform.example/en/accounts/legalDocuments/privacy.php"
                } else {
                    "https://www.tradeplatform.example/cn/index.php?f=4085"
                }
            }

        /**
         * Returns true when the tap was handled here, either by opening the browser or by starting
         * ServiceAgreementActivity, and false for any other target.
         */
        private fun ServiceAgreementWarningFragment.handleWarningLink(url: String): Boolean {
            when (url) {
                ServiceAgreementWarningFragment.url -> {
                    LinkLauncherHolder.getLinkLauncher().launchBrowserUrl(ServiceAgreementWarningFragment.url, false)
                }
                SERVICE_AGREEMENT_LINK -> {
                    val intent = Intent(activity, ServiceAgreementActivity::class.java)
                    IntentHelper.prepare(activity, intent)
                    // If the fragment is not attached, activity is null and the safe call skips
                    // starting the agreement screen.
                    activity?.startActivity(intent)
                }
                else -> return false
            }
            return true
        }

        private fun ServiceAgreementWarningFragment.onAcceptClick(view: View?) {
            // The acceptance flag is saved before the startup intent is built and started.
            ConfigStorage.instance.setServiceAgreementAccepted(true)
            val intent = LauncherActivity.createStartupIntent(requireActivity())
            startActivity(intent)
            // Finishing removes this screen from the back stack, so Back from the started launcher
            // flow does not return to the warning.
            requireActivity().finish()
        }

        // Declining the agreement terminates the app
        private fun ServiceAgreementWarningFragment.onDeclineClick(view: View?) {
            requireActivity().finish()
            // The process is killed directly; exitProcess follows in case control returns from
            // killProcess.
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
    }
}
