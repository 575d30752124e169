/*
 * Builds the notification settings screen: preference rows start other activities or reset stored
 * message state, and the page can scroll to its FYI category. The scroll is triggered in two ways:
 * by this fragment's own deep-link flag in its arguments, checked in onStart, or by a child FYI
 * fragment calling scrollTo through the ScrollRequester interface. onCreate registers a listener
 * that passes this fragment's arguments to any attached FyiSettingsFragment. Each scroll path
 * removes its key from those arguments once it runs, so the scroll is not repeated. onViewCreated
 * must assign scrollView and fyiCategoryView before onStart posts the delayed scroll. onStop
 * cancels that scroll if it is still pending.
 */
package atws.activity.config

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.Preference
import atws.activity.fyi.BaseFyiSettingsFragment
import atws.activity.fyi.FyiSettingsFragment
import atws.activity.mta.MtaActivity
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.persistent.CloseAllPositionsStorage
import control.Control
import app.nav.AppFacade
import strings.AppStrings

class NotificationSettingFragment : BaseSettingFragment(), BaseFyiSettingsFragment.ScrollRequester {
    /**
     * Both lateinit views are assigned in onViewCreated; reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var scrollView: NestedScrollView
    lateinit var fyiCategoryView: TextView

    /**
     * A single Runnable instance is kept in a field so that removeCallbacks in onStop cancels
     * exactly the callback posted in onStart.
     */
    private val scrollRunnable = Runnable { scrollToFyiCategory() }

    override val layoutResId = R.layout.notification_setting_fragment

    override val settingScreen = SettingScreen.NOTIFICATION

    override fun getSubscriptionName() = "NotificationSettingFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes this fragment's arguments on to a FyiSettingsFragment attached as a child.
        childFragmentManager.addFragmentOnAttachListener { fm, f -> attachFyiArguments(fm, f) }
    }

    /**
     * The base setup runs first so the preference hierarchy exists before the findPreference
     * lookups; each bind helper silently skips a key that is not on the screen.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        logic.setupEmailPreference()
        bindAlertsPreference()
        bindMtaPreference()
        bindManageDevicesPreference()
        bindResetSuppressedPreference()
    }

    override fun onStart() {
        super.onStart()
        // The check is false when arguments or the key is missing. The runnable clears the flag
        // only when it runs, so the scroll happens once, unless onStop cancels it first and the
        // next onStart posts it again.
        if (arguments?.getBoolean("shouldDeepLinkToFyiNotifications") == true) {
            scrollView.postDelayed(scrollRunnable, 500L)
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancelling here leaves the deep-link flag set, because only scrollToFyiCategory removes
        // it.
        scrollView.removeCallbacks(scrollRunnable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scrollView = view.requireViewById(R.id.scroll)
        fyiCategoryView = view.requireViewById(R.id.tvFyiCategory)
    }

    private fun bindAlertsPreference() {
        findPreference<Preference>("ALERTS")?.let { preference ->
            preference.setOnPreferenceClickListener { _ ->
                startActivity(Intent(preference.context, AppFacade.getAlertIntents().alertsActivityClass()))
                // Returning false reports the click as not handled, so the preference's default
                // click handling still runs after the activity is started.
                false
            }
        }
    }

    private fun bindMtaPreference() {
        findPreference<Preference>("MTA")?.let { preference ->
            preference.setOnPreferenceClickListener { _ ->
                startActivity(Intent(preference.context, MtaActivity::class.java))
                false
            }
        }
    }

    private fun bindManageDevicesPreference() {
        findPreference<Preference>("MANAGE_DEVICES")?.let { preference ->
            preference.setOnPreferenceClickListener { _ ->
                startActivity(Intent(preference.context, AppFacade.getAlertIntents().manageDevicesActivityClass()))
                false
            }
        }
    }

    private fun bindResetSuppressedPreference() {
        // Clears the halted contract ids and the close-all-positions storage, then confirms with a
        // short toast.
        findPreference<Preference>("RESET_SUPPRESSED_MESSAGES")?.setOnPreferenceClickListener {
            Control.getInstance().clearHaltedConIds()
            CloseAllPositionsStorage.resetStorage()
            Toast.makeText(activity, AppStrings.getString(R.string.MSG_RESET), Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * Scrolls to [yPosition] after a delay and then runs [runnable], if any.
     */
    override fun scrollTo(yPosition: Int, runnable: Runnable?) {
        // Timing: the smooth scroll starts 500 ms after the call and lasts 250 ms; runnable is
        // posted 250 ms after the scroll starts, about 750 ms after the call. FYI_SETTING_CODE is
        // then removed so the same request is not served again.
        scrollView.postDelayed(
            {
                scrollView.smoothScrollTo(
                    0,
                    yPosition,
                    250
                )
                runnable?.let { scrollView.postDelayed(it, 250L) }
                arguments?.remove("FYI_SETTING_CODE")
            },
            500L
        )
    }

    /**
     * fyiCategoryView.top is the y target; the flag is removed so that later onStart calls do not
     * scroll again.
     */
    private fun scrollToFyiCategory() {
        scrollView.smoothScrollTo(
            0,
            fyiCategoryView.top,
            250
        )
        arguments?.remove("shouldDeepLinkToFyiNotifications")
    }

    /**
     * If the child has no arguments, it receives this same Bundle instance, so later removals here
     * also show in the child; otherwise putAll copies every key and overwrites child keys with the
     * same name.
     */
    private fun attachFyiArguments(fm: FragmentManager, f: Fragment) {
        val arguments = arguments
        if (f is FyiSettingsFragment && arguments != null) {
            if (f.arguments == null) {
                f.arguments = arguments
            } else {
                f.arguments?.putAll(arguments)
            }
        }
    }

    companion object
}
