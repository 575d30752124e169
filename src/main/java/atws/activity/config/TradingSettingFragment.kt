/*
 * Shows the trading settings screen. After the base setup, it sets up the FX precision and
 * precise-order logic. It then finds four preferences by key and attaches click handlers that
 * start trading activities or open SSO account pages. Each lookup uses a safe call, so a key
 * missing from the layout is skipped. It also disables the FX precise-orders toggle when the
 * stored config says the feature is not supported.
 */
package atws.activity.config

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import atws.activity.base.BaseActivity
import atws.activity.trades.TradingSettingsActivity
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.persistent.ConfigStorage
import resources.StringResources
import app.sso.SsoAuthenticator
import ssoserver.SsoAction

class TradingSettingFragment : BaseSettingFragment() {
    override val layoutResId: Int = R.layout.simple_setting_fragment
    override val settingScreen: SettingScreen = SettingScreen.TRADING
    override fun getSubscriptionName(): String = "TradingSettingFragment"

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        logic.setupFxPrecision()
        logic.setupFxPreciseOrders()

        // The handlers return false, meaning the click is not reported as handled, so the
        // Preference may still run its own default click handling.
        findPreference<Preference>("TRADING_SETTINGS")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            openTradingPresets()
            false
        }

        findPreference<Preference>("TradingPermissions")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            openTradingPermissions(it)
            false
        }

        findPreference<Preference>("DELIVERY_INTENT")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            openDeliveryIntent()
            false
        }

        findPreference<Preference>("PAPER_TRADING_RESET")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            openPaperTradingReset(it)
            false
        }

        // The switch is made neither enabled nor selectable, so the user cannot change it. Its
        // stored value is not touched here.
        findPreference<TwoStatePreference>("ALLOW_FX_PRECISE_ORDERS")?.let {
            if (!ConfigStorage.instance.isFxPreciseOrdersSupported()) {
                it.isEnabled = false
                it.isSelectable = false
            }
        }
    }

    private fun openPaperTradingReset(preference: Preference): Boolean {
        // Opens the account-settings SSO action with the config parameter set to PaperTradingReset
        // and the reset-balances string as extra.
        SsoAuthenticator.openSsoByType(preference.context, SsoAction.ACCOUNT_SETTINGS.addParams(mapOf("config" to "PaperTradingReset")).setExtra(StringResources.getString(R.string.RESET_PAPER_BALANCES)))
        return false
    }

    private fun openTradingPresets(): Boolean {
        // requireActivity throws if the fragment is not attached, and the cast throws if the host
        // activity is not a BaseActivity.
        TradingSettingsActivity.startWithTitle(requireActivity() as BaseActivity, StringResources.getString(R.string.TRADING_PRESETS))
        return false
    }
    private fun openDeliveryIntent(): Boolean {
        TradingSettingsActivity.startDeliveryIntent(requireActivity() as BaseActivity)
        return false
    }
    private fun openTradingPermissions(preference: Preference): Boolean {
        // Builds the SSO action directly, with the config parameter set to TradingPermissions and
        // the trading-permissions string as its last argument.
        val settingsAction = SsoAction("AccountSettings", "AM.LOGIN", true, mapOf("config" to "TradingPermissions"), StringResources.getString(R.string.NAVMENU_TRADING_PERMISSIONS))
        SsoAuthenticator.openSsoByType(preference.context, settingsAction)
        return false
    }
}
