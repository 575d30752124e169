/*
 * Shows the display settings screen. It loads the display preference XML, lets m_logic set up
 * post-order status and increased contrast, then puts its own listeners on the increased-contrast
 * and system-font switches. Those listeners store the value in ConfigStorage, check the switch by
 * hand and recreate the activity. Once the view exists, it wires a light, dark and system theme
 * chooser and a reset-messages button. The button's done state survives recreation through the
 * saved instance state.
 */
package atws.impact.setting

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceChangeListener
import androidx.preference.SwitchPreferenceCompat
import atws.app.R
import atws.shared.persistent.CloseAllPositionsStorage
import atws.shared.persistent.ConfigStorage
import atws.shared.util.ThemeMode
import app.settings.AppConfigLogic
import control.AllowedFeatures
import control.Control

class ImpactDisplaySettingFragment : BaseImpactSettingFragment() {
    /**
     * Both views are set in setupResetMessages from onViewCreated; updateMessageViews must not run
     * before that.
     */
    lateinit var m_resetMessagesButton: View

    lateinit var m_messagesResetDoneLabel: View

    /**
     * Whether reset messages was tapped; kept across recreation through onSaveInstanceState.
     */
    var messageResetDone = false
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        ConfigStorage.instance.displayMode = ConfigStorage.instance.displayMode
        addPreferencesFromResource(R.xml.impact_setting_display)
        m_logic.setupPostOrderStatus()
        m_logic.setupIncreasedContrast()
        // Runs after m_logic's setup so this fragment's listener is the one left on the switch,
        // since a preference holds a single change listener.
        setupIncreasedContrast()
        setupSystemFonts()
    }

    fun setupIncreasedContrast() {
        val increasedContrastPreference: SwitchPreferenceCompat? =
                findPreference<SwitchPreferenceCompat>("INCREASED_CONTRAST")
        if (increasedContrastPreference != null) {
            increasedContrastPreference.onPreferenceChangeListener =
                    OnPreferenceChangeListener { preference: Preference, value: Any? ->
                        onIncreasedContrastChanged(this, preference, value)
                        // Always rejects the framework's change; the handler has already saved the
                        // value and checked the switch itself.
                        false
                    }
        }
    }

    fun setupResetMessages(view: View) {
        m_resetMessagesButton = view.findViewById(R.id.reset_messages)
        m_messagesResetDoneLabel = view.findViewById(R.id.messages_reset_done)
        // Applies messageResetDone, which onViewCreated has already restored from saved state.
        updateMessageViews()
        m_resetMessagesButton.setOnClickListener({ v -> onResetMessagesClicked(this, v) })
    }

    fun setupSystemFonts() {
        val systemFontsSetting: SwitchPreferenceCompat? =
                findPreference<SwitchPreferenceCompat>("SYSTEM_FONTS")
        if (systemFontsSetting != null) {
            systemFontsSetting.onPreferenceChangeListener =
                    OnPreferenceChangeListener { preference: Preference, value: Any? ->
                        onSystemFontsChanged(this, preference, value)
                        false
                    }
        }
    }

    fun updateMessageViews() {
        // Button and label swap visibility; INVISIBLE keeps their space, so the layout does not
        // shift.
        m_resetMessagesButton.visibility = if (messageResetDone) View.INVISIBLE else View.VISIBLE
        m_messagesResetDoneLabel.visibility = if (messageResetDone) View.VISIBLE else View.INVISIBLE
    }

    private fun setupThemeSelection(view: View) {
        // When isPortfolioGate is true, the theme chooser is hidden and gets no click handlers.
        if (AllowedFeatures.isPortfolioGate()) {
            view.findViewById<View>(R.id.app_theme_header).visibility = View.GONE
            view.findViewById<View>(R.id.app_theme_container).visibility = View.GONE
            return
        }
        val light: RadioButton = view.findViewById(R.id.light_theme_button)
        val dark: RadioButton = view.findViewById(R.id.dark_theme_button)
        val system: RadioButton = view.findViewById(R.id.system_theme_button)
        val lightTheme: ImageView = view.findViewById(R.id.light_theme)
        val darkTheme: ImageView = view.findViewById(R.id.dark_theme)
        val systemTheme: ImageView = view.findViewById(R.id.system_theme)
        val mode = ConfigStorage.instance.themeMode
        when (mode) {
            ThemeMode.LIGHT -> {
                light.isChecked = true
                lightTheme.isActivated = true
                // imageAlpha runs from 0 to 255, so 102 dims the previews of the modes not in use.
                darkTheme.imageAlpha = 102
                systemTheme.imageAlpha = 102
            }
            ThemeMode.DARK -> {
                dark.isChecked = true
                darkTheme.isActivated = true
                lightTheme.imageAlpha = 102
                systemTheme.imageAlpha = 102
            }
            ThemeMode.SYSTEM -> {
                system.isChecked = true
                systemTheme.isActivated = true
                lightTheme.imageAlpha = 102
                darkTheme.imageAlpha = 102
            }
        }
        // The handlers only update the radio buttons; the previews' activation and alpha are set
        // again when the recreated activity runs this method.
        view.findViewById<LinearLayout>(R.id.light_container)
                .setOnClickListener({ v ->
                    selectLightTheme(light, dark, system, this, v)
                })
        view.findViewById<LinearLayout>(R.id.dark_container)
                .setOnClickListener({ v -> selectDarkTheme(light, dark, system, this, v) })
        view.findViewById<LinearLayout>(R.id.system_container)
                .setOnClickListener({ v ->
                    selectSystemTheme(
                            light,
                            dark,
                            system,
                            this,
                            v
                    )
                })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(SAVED_INSTANCE_MESSAGE_RESET_DONE, messageResetDone)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            // Restored before setupResetMessages, so the restored flag decides whether the button
            // or the label is shown.
            messageResetDone = savedInstanceState.getBoolean(SAVED_INSTANCE_MESSAGE_RESET_DONE)
        }
        setupThemeSelection(view)
        setupResetMessages(view)
    }

    override val layoutResId: Int
        get() = R.layout.impact_display_setting_fragment

    override fun getSubscriptionName(): String {
        return "ImpactDisplaySettingFragment"
    }

    companion object {
        private const val SAVED_INSTANCE_MESSAGE_RESET_DONE = "SAVED_INSTANCE_MESSAGE_RESET_DONE"

        private fun onIncreasedContrastChanged(
                fragment: ImpactDisplaySettingFragment,
                preference: Preference?,
                newValue: Any?
        ): Boolean {
            val increasedContrastEnabled: Boolean = newValue as Boolean
            // The value goes to ConfigStorage directly, because the listener returns false and the
            // framework does not store it.
            ConfigStorage.instance.setIncreasedContrast(increasedContrastEnabled)
            (preference as SwitchPreferenceCompat).isChecked = increasedContrastEnabled
            val activity: Activity? = fragment.activity
            // Recreating rebuilds the activity with the new setting; with no activity attached,
            // the value is stored but nothing is rebuilt.
            activity?.recreate()
            return false
        }

        private fun onResetMessagesClicked(
                fragment: ImpactDisplaySettingFragment,
                c: View
        ) {
            // Clears halted conids in Control and the close-all-positions storage, then swaps the
            // button for the done label.
            Control.instance().clearHaltedConIds()
            CloseAllPositionsStorage.resetStorage()
            fragment.messageResetDone = true
            fragment.updateMessageViews()
        }

        private fun onSystemFontsChanged(
                fragment: ImpactDisplaySettingFragment,
                preference: Preference?,
                newValue: Any?
        ): Boolean {
            val systemFontsEnabled: Boolean = newValue as Boolean
            // Same flow as onIncreasedContrastChanged, applied to the system fonts setting.
            ConfigStorage.instance.setSystemFonts(systemFontsEnabled)
            (preference as SwitchPreferenceCompat).isChecked = systemFontsEnabled
            val activity: Activity? = fragment.activity
            activity?.recreate()
            return false
        }

        private fun selectLightTheme(
                light: RadioButton,
                dark: RadioButton,
                system: RadioButton,
                fragment: ImpactDisplaySettingFragment,
                v: View
        ) {
            // Does nothing when light is already stored. Example: with DARK stored, tapping light
            // stores LIGHT, checks only the light button and recreates; a second tap finds LIGHT
            // and returns.
            if (ConfigStorage.instance.themeMode !== ThemeMode.LIGHT) {
                ConfigStorage.instance.setThemeMode(ThemeMode.LIGHT)
                light.isChecked = true
                dark.isChecked = false
                system.isChecked = false
                val activity: Activity? = fragment.activity
                if (activity != null) {
                    // setupThemePreference runs before recreate; with no activity attached, both
                    // are skipped and only the stored mode and buttons change.
                    AppConfigLogic.setupThemePreference(activity)
                    activity.recreate()
                }
            }
        }

        private fun selectDarkTheme(
                light: RadioButton,
                dark: RadioButton,
                system: RadioButton,
                fragment: ImpactDisplaySettingFragment,
                v: View
        ) {
            // Same flow as selectLightTheme for DARK; each radio button is set by hand here.
            if (ConfigStorage.instance.themeMode !== ThemeMode.DARK) {
                ConfigStorage.instance.setThemeMode(ThemeMode.DARK)
                light.isChecked = false
                dark.isChecked = true
                system.isChecked = false
                val activity: Activity? = fragment.activity
                if (activity != null) {
                    AppConfigLogic.setupThemePreference(activity)
                    activity.recreate()
                }
            }
        }

        private fun selectSystemTheme(
                light: RadioButton,
                dark: RadioButton,
                system: RadioButton,
                fragment: ImpactDisplaySettingFragment,
                v: View
        ) {
            // Same flow for SYSTEM: nothing happens when it is already stored; otherwise the mode
            // is stored, only the system button is checked, the theme preference is applied and
            // the activity is recreated.
            if (ConfigStorage.instance.themeMode !== ThemeMode.SYSTEM) {
                ConfigStorage.instance.setThemeMode(ThemeMode.SYSTEM)
                light.isChecked = false
                dark.isChecked = false
                system.isChecked = true
                val activity: Activity? = fragment.activity
                if (activity != null) {
                    AppConfigLogic.setupThemePreference(activity)
                    activity.recreate()
                }
            }
        }
    }
}
