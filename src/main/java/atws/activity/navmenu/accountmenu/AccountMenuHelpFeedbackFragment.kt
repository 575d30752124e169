/*
 * Builds the Help and Feedback sub-screen. It adds a Help category filled from the link menu
 * helper and, when the device is allowed or remote config enables feedback, a Feedback category
 * whose items depend on each flag. addPreferences decides which keys exist, and
 * setupClickListeners attaches handlers only to keys that were inflated, so both methods must use
 * the same key strings. onViewCreated separately shows or hides the rating banner using the
 * remote-config check. The companion holds the handlers that open the feedback dialog and the
 * rating activity.
 */
package atws.activity.navmenu.accountmenu

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import app.intro.FeedbackHelper
import atws.activity.base.BaseActivity
import atws.activity.navmenu.PrivateLabelMenuFilter
import atws.activity.rating.RatingActivity
import atws.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.app.BaseClient
import atws.shared.util.BaseUIUtil
import control.Control
import links.LinkType
import app.attrs.Client
import resources.StringResources

class AccountMenuHelpFeedbackFragment : AccountMenuSubFragment() {

    override fun getSubscriptionName() = "AccountMenuHelpFeedbackFragment"
    override val layoutResId = R.layout.account_menu_help_feedback_fragment
    /**
     * In paper mode the links come from the private-label set instead of the help-and-feedback
     * set; this value is handed to the subscription when it is created.
     */
    override val linkType: String
        get() = if (Control.isPaperMode()) "private_label" else LinkType.HELP_FEEDBACK.value()

    override fun createMenuModel() = PrivateLabelMenuFilter()

    override fun addPreferences(prefList: ArrayList<SettingsBuilder.PrefHolder>) {
        val helpAccountMenuList = ArrayList<SettingsBuilder.PrefHolder>()
        collectMenuItems(helpAccountMenuList)
        // The Help header is added only if at least one link was collected, so an empty menu
        // produces no heading without items.
        if (helpAccountMenuList.isNotEmpty()) {
            // An empty key with the category type and layout makes this holder a header that owns
            // the collected items as its children.
            val helpCategory = SettingsBuilder.PrefHolder(
                "",
                StringResources.getString(R.string.HELP),
                null,
                null,
                R.layout.settings_category,
                SettingsBuilder.SettingType.CATEGORY
            )
            helpCategory.setChildPrefs(helpAccountMenuList)
            prefList.add(helpCategory)
        }

        val isFeedbackAllowed = isDeviceAllowed
        val isFeedbackEnabledFromRemoteConfig = FeedbackHelper.isFeedbackAvailable()

        // Example: device allowed but remote config off gives a Feedback category with Send
        // feedback and, for users who are not lite users, Request a feature, but no Beta tester
        // item.
        if (isFeedbackAllowed || isFeedbackEnabledFromRemoteConfig) {
            val feedbackCategory = SettingsBuilder.PrefHolder(
                "",
                StringResources.getString(R.string.FEEDBACK),
                null,
                null,
                R.layout.settings_category,
                SettingsBuilder.SettingType.CATEGORY
            )
            val feedbackItems = ArrayList<SettingsBuilder.PrefHolder>()
            if (isFeedbackAllowed) {
                feedbackItems.add(
                    SettingsBuilder.PrefHolder(
                        "SEND_FEEDBACK", StringResources.getString(R.string.SEND_FEEDBACK),
                        R.drawable.ic_feedback, SettingsBuilder.SettingType.TINTED
                    )
                )
            }

            // Beta tester needs the remote-config flag and also requires the BaseUIUtil build
            // check to be false.
            if (isFeedbackEnabledFromRemoteConfig && !BaseUIUtil.isAmazonBuild) {
                feedbackItems.add(
                    SettingsBuilder.PrefHolder(
                        "BETA_TESTER", StringResources.getString(R.string.BETA_TESTER),
                        R.drawable.ic_beta, SettingsBuilder.SettingType.TINTED
                    )
                )
            }
            if (isFeedbackAllowed) {
                // Lite users never get the feature-request entry, even when the device is allowed.
                if (!BaseClient.getInstance().isLiteUser) {
                    feedbackItems.add(
                        SettingsBuilder.PrefHolder(
                            "REQUEST_A_FEATURE", StringResources.getString(R.string.REQUEST_A_FEATURE),
                            R.drawable.ic_feature_request, SettingsBuilder.SettingType.TINTED
                        )
                    )
                }
            }
            feedbackCategory.setChildPrefs(feedbackItems)
            prefList.add(feedbackCategory)
        }
    }

    override fun setupClickListeners() {
        // Link items get their generic handlers first; for any feedback key that addPreferences
        // left out, findPreference returns null and that handler is skipped.
        setupItemClickListeners()

        findPreference<Preference>("SEND_FEEDBACK")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener { pref -> onSendFeedbackClicked(this@AccountMenuHelpFeedbackFragment, pref) }
        }

        findPreference<Preference>("BETA_TESTER")?.apply {
            // The preference is disabled while the browser launch and the logging run, then
            // enabled again before true is returned to mark the click handled.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { pref ->
                pref.isEnabled = false
                Client.getInstance2().launchBrowserUrl("https://play.google.com/apps/testing/atws.app", false)
                FeedbackHelper.logFeedbackAction("BETA")
                pref.isEnabled = true
                true
            }
        }

        findPreference<Preference>("REQUEST_A_FEATURE")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener { pref ->
                pref.isEnabled = false
                // With no attached activity the click is still consumed, but no feature-request
                // screen opens.
                activity?.let { activity ->
                    activity.startActivity(UserVoiceActivity.createIntent(activity))
                }
                pref.isEnabled = true
                true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val enjoyingTheAppComponent = view.findViewById<View>(R.id.enjoying_the_app_component)
        // The banner depends only on the remote-config flag, not on isDeviceAllowed, so it can
        // show even when Send feedback is absent.
        if (FeedbackHelper.isFeedbackAvailable()) {
            enjoyingTheAppComponent.visibility = View.VISIBLE
            enjoyingTheAppComponent.setOnClickListener { clickedView ->
                onEnjoyingAppClicked(this, clickedView)
            }
        } else {
            enjoyingTheAppComponent.visibility = View.GONE
        }
    }

    companion object {

        fun onEnjoyingAppClicked(fragment: AccountMenuHelpFeedbackFragment, viewClicked: View) {
            fragment.activity?.startActivity(BaseUIUtil.createIntentForClass(fragment.context, RatingActivity::class.java))
        }

        fun onSendFeedbackClicked(fragment: AccountMenuHelpFeedbackFragment, pref: Preference): Boolean {
            pref.isEnabled = false
            fragment.activity?.let { activity ->
                (activity as BaseActivity).messageHelper.showFeedback("Navigation Menu")
            }
            pref.isEnabled = true
            return true
        }
    }
}
