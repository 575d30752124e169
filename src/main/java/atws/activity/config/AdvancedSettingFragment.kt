/*
 * Advanced settings screen that combines generated preferences with fixed views from its own
 * layout. The extended-log switch flushes every log thread before the change is saved. Text views
 * show the server build, last farm and app version from ConfigStorage, and buttons upload
 * diagnostics or clear web cookies. A pair of radio buttons reflects and edits ConfigStorage's
 * show-menu-on-exit flag, and the buttons are always redrawn from that stored value.
 */
package atws.activity.config

import resources.StringResources
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.log.Uploader
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.component.GuardedWebView
import atws.shared.util.BaseUIUtil
import utils.CommonUtils2
import utils.LogThreadManager

class AdvancedSettingFragment : BaseSettingFragment() {
    override fun getSubscriptionName(): String = "AdvancedSettingFragment"

    override val settingScreen: SettingScreen
        get() = SettingScreen.ADVANCED

    override val layoutResId: Int
        get() = R.layout.advanced_setting_fragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        val preference = findPreference<SwitchPreferenceCompat>("EXTENDED_LOG")
        // Flushing before returning true sends out logs written under the old setting before the
        // new value is stored; returning false would reject the toggle.
        val onChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            LogThreadManager.getInstance().flushAll()
            true
        }
        preference?.onPreferenceChangeListener = onChangeListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.server_version).text =
            StringResources.getFormattedString(R.string.USING_SERVER, ConfigStorage.instance.getServerBuildAndRev())
        view.findViewById<TextView>(R.id.last_farm).text =
            StringResources.getFormattedString(R.string.USING_FARM, ConfigStorage.instance.getLastFarm())
        view.findViewById<TextView>(R.id.app_version).text =
            StringResources.getFormattedString(R.string.YOU_ARE_USING_VERSION_, ConfigStorage.instance.getVersion() + BaseUIUtil.getEmptyString())
        Uploader.bindClickListener(view.findViewById<View>(R.id.upload_diagnostics), requireActivity(), false)
        view.findViewById<View>(R.id.clear_web_cache).setOnClickListener {
            // Cookies are cleared only when GuardedWebView reports support; otherwise the failure
            // is logged and no toast appears. The null callback means the removal is not awaited.
            if (GuardedWebView.isSupported()) {
                CookieManager.getInstance().removeAllCookies(null)
                Toast.makeText(requireActivity(), R.string.CLEAR_WEB_CACHE_CONFIRMATION, Toast.LENGTH_LONG).show()
            } else {
                CommonUtils2.logError("Cookies are not cleared due WebView is not initialized")
            }
        }

        setupRadioButtons(view)
    }

    private fun setupRadioButtons(view: View) {
        val onSignOutRadioButton = view.findViewById<RadioButton>(R.id.exit_app_button)
        val onMainMenuRadioButton = view.findViewById<RadioButton>(R.id.show_menu_button)
        val onSignOutLayout = view.findViewById<View>(R.id.exit_app_container)
        val onMainMenuLayout = view.findViewById<View>(R.id.show_menu_container)

        // The initial state comes from storage: true checks the main-menu button, false checks the
        // sign-out button.
        val onAppExit = ConfigStorage.instance.isShowMenuOnExit()
        if (onAppExit) {
            updateRadioButtons(onMainMenuRadioButton, onSignOutRadioButton)
        } else {
            updateRadioButtons(onSignOutRadioButton, onMainMenuRadioButton)
        }

        // Taps on the containers, not on the buttons, change the setting. Each container writes
        // storage only when the value actually changes, so repeated taps on the checked option do
        // nothing.
        onSignOutLayout.setOnClickListener {
            if (ConfigStorage.instance.isShowMenuOnExit()) {
                ConfigStorage.instance.setShowMenuOnExit(false)
                updateRadioButtons(onSignOutRadioButton, onMainMenuRadioButton)
            }
        }

        onMainMenuLayout.setOnClickListener {
            if (!ConfigStorage.instance.isShowMenuOnExit()) {
                ConfigStorage.instance.setShowMenuOnExit(true)
                updateRadioButtons(onMainMenuRadioButton, onSignOutRadioButton)
            }
        }
    }

    /**
     * Sets both buttons explicitly, so exactly one appears checked whichever container was tapped.
     */
    private fun updateRadioButtons(buttonToCheck: RadioButton, buttonToUncheck: RadioButton) {
        buttonToCheck.isChecked = true
        buttonToUncheck.isChecked = false
    }
}
