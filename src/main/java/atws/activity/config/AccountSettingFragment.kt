/*
 * Account settings screen whose rows open account pages through SSO instead of storing values
 * locally. The Profile, Password and MarketData rows each open a generic SSO action that carries
 * the row key as its "config" parameter. The all-settings row opens the predefined account
 * settings action, and the close-account row opens an FAQ page.
 */
package atws.activity.config

import resources.StringResources
import android.os.Bundle
import androidx.preference.Preference
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.util.LinksUtils2
import app.sso.SsoAuthenticator
import ssoserver.SsoAction

class AccountSettingFragment : BaseSettingFragment() {
    override fun getSubscriptionName(): String = "AccountSettingFragment"

    override val settingScreen: SettingScreen
        get() = SettingScreen.ACCOUNT

    override val layoutResId: Int
        get() = R.layout.simple_setting_fragment

    private fun setupSettingClick(settingName: String, title: String) {
        // A row missing from the built screen is skipped by the safe call. Returning false tells
        // the preference framework that the click was not consumed, so its default handling still
        // runs.
        findPreference<Preference?>(settingName)?.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            val actionParam = HashMap<String, String>()
            actionParam["config"] = settingName
            val ssoAction = SsoAction("AccountSettings", "AM.LOGIN", true, actionParam, title)
            SsoAuthenticator.openSsoByType(preference.context, ssoAction)
            false
        }
    }

    private fun setupAllSettingsClick() {
        findPreference<Preference?>("ALL_ACCOUNT_SETTINGS")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            SsoAuthenticator.openSsoByType(it.context, SsoAction.ACCOUNT_SETTINGS)
            false
        }
    }

    private fun setupCloseAccountClick() {
        findPreference<Preference?>("CLOSE_ACCOUNT")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The FAQ opens only while the fragment is attached to an activity, so a click
                // that arrives after detaching does nothing.
                if (activity != null) {
                    LinksUtils2.openFaqPage("mobile_close_account", StringResources.getString(R.string.CLOSE_ACCOUNT), false)
                }
                false
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        setupSettingClick("Profile", StringResources.getString(R.string.PROFILE))
        setupSettingClick("Password", StringResources.getString(R.string.PASSWORD))
        setupSettingClick("MarketData", StringResources.getString(R.string.MKT_DATA_SUBSCRIPTION))
        setupAllSettingsClick()
        setupCloseAccountClick()
    }
}
