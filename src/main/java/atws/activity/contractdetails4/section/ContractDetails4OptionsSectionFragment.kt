/*
 * Shows the options section of contract details through the combo web app. Section logic is
 * created in onAttach, detached and cleared in onDestroy, and its refresh receiver is unregistered
 * when the root view is cleared. Subscription keys carry the section conid, so each contract gets
 * its own subscription. The subscription registers with the section's subscription manager at the
 * carousel index when it is constructed. Closing the web app marks space as maximized and presses
 * back, and this makes the next resume skip one refresh.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.base.BaseActivity
import atws.activity.combo.webapp.WebAppComboFragment
import atws.activity.contractdetails.SubscriptionFactory
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.ContractDetailsViewModel
import atws.app.R
import atws.app.TwsApp
import atws.shared.activity.base.BaseSubscription
import atws.shared.options.OptionsUtils
import app.combo.ComboWebAppSubscription

/**
 * Fragment of the "options" section in contract details 4.
 * It is a subclass of WebAppComboFragment, so the section content is shown through the combo web app.
 */
class ContractDetails4OptionsSectionFragment :
    WebAppComboFragment<ContractDetails4OptionsSectionFragment.OptionsSectionSubscription>(),
    ContractDetails4Fragment {

    private var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun getSectionLogic(): ContractDetails4SectionFragLogic {
        return fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")
    }

    override fun isSectionsHidden(): Boolean {
        return true
    }

    override fun getTabConfig(): SubscriptionFactory? {
        return sectionLogic.subscriptionManager
    }

    override fun getContractDetailsLog(): ContractDetailsViewModel? {
        return sectionLogic.mainModel
    }

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        super.onCreateGuarded2(savedInstanceState)
        val sub = getOrCreateSubscription()
        // Skipped when restoring from saved state. Only a fresh create that finds the subscription
        // already subscribed calls resubscribe(false).
        if (savedInstanceState == null && sub.isSubscribed()) {
            sub.resubscribe(false)
        }
    }

    override fun clearRootView() {
        // Safe call because fragLogic is null after onDestroy.
        fragLogic?.unregisterRefreshReceiver()
        super.clearRootView()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        fragLogic?.onViewCreated(view)
    }

    override fun shouldRefreshOnResume(): Boolean {
        val sub = existingSubscription()
        // The flag is consumed once: the first resume after closeWebApp returns false and clears
        // it, and later resumes use the ContractDetails4Fragment behaviour.
        if (sub != null && sub.isSpaceMaximized) {
            sub.isSpaceMaximized = false
            return false
        }
        // Uses the ContractDetails4Fragment implementation explicitly instead of the web app
        // fragment's.
        return super<ContractDetails4Fragment>.shouldRefreshOnResume()
    }

    override fun getWebViewLayoutId(): Int {
        return R.layout.web_driven_layout_nestedscroll_webview_notify
    }

    override fun onAttach(context: Context) {
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun onDestroy() {
        fragLogic?.detachHost()
        fragLogic = null
        super.onDestroy()
    }

    override fun createSubscriptionFor(
        key: BaseSubscription.SubscriptionKey,
        args: Bundle
    ): OptionsSectionSubscription {
        // The web app start parameters are read from the creation arguments.
        return OptionsSectionSubscription(key, sectionLogic, WebAppComboFragment.getStartParams(args))
    }

    override fun getLogName(): String {
        return "ContractDetails4OptionsSectionFragment"
    }

    override fun getSubscriptionKey(
        className: String,
        key: BaseSubscription.SubscriptionKey?,
        index: Int
    ): BaseSubscription.SubscriptionKey {
        // Appends the conid to the class name, e.g. class name "X" with conid 123 becomes "X_123",
        // so sections for different contracts do not share a key.
        return super.getSubscriptionKey(className + "_" + sectionLogic.conid, key, index)
    }

    override fun onBeforeDestroy() {
        // Mirrors onCreateGuarded2: an existing, subscribed subscription gets resubscribe(false)
        // before destruction.
        val sub = existingSubscription()
        if (sub != null && sub.isSubscribed()) {
            sub.resubscribe(false)
        }
    }

    class OptionsSectionSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        webappData: OptionsUtils.WebAppStartParams
    ) : ComboWebAppSubscription(key, webappData) {

        /**
         * Set by closeWebApp and read and cleared by the fragment's shouldRefreshOnResume.
         */
        var isSpaceMaximized: Boolean = false

        override fun requestMaximizeSpace(): String? {
            // Sends a local broadcast on the application context and returns null.
            val intent = Intent("MAXIMIZE_SPACE_FOR_CONTENT")
            LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext).sendBroadcast(intent)
            return null
        }

        override fun showsCloseButton(): Boolean {
            return false
        }

        override fun closeWebApp(activity: BaseActivity) {
            isSpaceMaximized = true
            // Sets the flag before going back, so the resume this causes does not refresh.
            activity.onBackPressed()
        }

        override fun getLogName(): String {
            return "OptionSectionRestWebappSubscription"
        }

        init {
            val subscriptionManager = fragLogic.subscriptionManager
            // Without a subscription manager the subscription only logs an error and stays unbound
            // to any carousel index.
            if (subscriptionManager != null) {
                subscriptionManager.bindSubscription(this, fragLogic.carouselIndex)
            } else {
                logger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
        }
    }
}
