/*
 * Display settings screen that adds preference entries through the shared logic and lets the user
 * pick a light, dark or system theme from three clickable containers. bindThemeButtons marks the
 * stored theme mode as selected and dims the other two previews. Clicking a different mode stores
 * it, updates the radio buttons, applies the theme preference to the activity and recreates the
 * activity, which binds the new view again from the stored mode. When theme selection is hidden,
 * the whole block is hidden and no listeners are set.
 */
package atws.activity.config

import app.settings.AppConfigLogic
import control.AllowedFeatures

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton

import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.persistent.ConfigStorage
import atws.shared.util.ThemeMode

class DisplaySettingFragment : BaseSettingFragment() {

    override fun getSubscriptionName() = "DisplaySettingFragment"

    override val settingScreen = SettingScreen.DISPLAY

    override val layoutResId = R.layout.display_setting_fragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        logic.setupColorCorrectionEntry()
        logic.setupLegacyMenu(activity)
        logic.setupNavBarEntry()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindThemeButtons(view)
    }

    fun bindThemeButtons(
        view: View
    ) {
        // Returning here leaves the containers without click listeners, so the theme mode cannot
        // be changed from this screen.
        if (AllowedFeatures.isThemeSelectionHidden()) {
            view.findViewById<View>(R.id.app_theme_header).setVisibility(View.GONE)
            view.findViewById<View>(R.id.app_theme_container).setVisibility(View.GONE)
            return
        }

        val lightButton = view.findViewById<RadioButton>(R.id.light_theme_button)
        val darkButton = view.findViewById<RadioButton>(R.id.dark_theme_button)
        val systemButton = view.findViewById<RadioButton>(R.id.system_theme_button)
        val lightImage = view.findViewById<ImageView>(R.id.light_theme)
        val darkImage = view.findViewById<ImageView>(R.id.dark_theme)
        val systemImage = view.findViewById<ImageView>(R.id.system_theme)

        // Exactly one option is checked and activated. The other two images are drawn at alpha
        // 0x66 out of 0xFF, so they appear faded.
        when (ConfigStorage.instance.themeMode) {
            ThemeMode.LIGHT -> {
                lightButton.isChecked = true
                lightImage.isActivated = true
                darkImage.imageAlpha = 0x66
                systemImage.imageAlpha = 0x66
            }

            ThemeMode.DARK -> {
                darkButton.isChecked = true
                darkImage.isActivated = true
                lightImage.imageAlpha = 0x66
                systemImage.imageAlpha = 0x66
            }

            ThemeMode.SYSTEM -> {
                systemButton.isChecked = true
                systemImage.isActivated = true
                lightImage.imageAlpha = 0x66
                darkImage.imageAlpha = 0x66
            }
        }

        view.findViewById<LinearLayout>(R.id.light_container).setOnClickListener {
            // Clicking the mode that is already selected does nothing, which avoids a needless
            // activity recreation.
            if (ConfigStorage.instance.themeMode != ThemeMode.LIGHT) {
                ConfigStorage.instance.themeMode = ThemeMode.LIGHT
                // All three buttons are set explicitly, so exactly one stays checked. The images
                // are not touched here, because recreate rebuilds the view and bindThemeButtons
                // restores them from the stored mode.
                lightButton.isChecked = true
                darkButton.isChecked = false
                systemButton.isChecked = false

                // Without an activity, the new mode is stored but the theme is not applied now.
                activity?.let {
                    AppConfigLogic.setupThemePreference(it)
                    it.recreate()
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.dark_container).setOnClickListener {
            // Same flow as the light container, for the dark mode.
            if (ConfigStorage.instance.themeMode != ThemeMode.DARK) {
                ConfigStorage.instance.themeMode = ThemeMode.DARK
                lightButton.isChecked = false
                darkButton.isChecked = true
                systemButton.isChecked = false

                activity?.let {
                    AppConfigLogic.setupThemePreference(it)
                    it.recreate()
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.system_container).setOnClickListener {
            // Same flow as the light container, for the system mode.
            if (ConfigStorage.instance.themeMode != ThemeMode.SYSTEM) {
                ConfigStorage.instance.themeMode = ThemeMode.SYSTEM
                lightButton.isChecked = false
                darkButton.isChecked = false
                systemButton.isChecked = true

                activity?.let {
                    AppConfigLogic.setupThemePreference(it)
                    it.recreate()
                }
            }
        }
    }

    companion object
}
