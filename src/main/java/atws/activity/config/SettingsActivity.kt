/*
 * Hosts the settings screens in a navigation host. It inflates the layout and assigns the content
 * and app bar views before the base onCreateContent runs, then sets up navigation. The companion's
 * openSettings is the entry point: it starts this activity with the target screen id in an extra,
 * merged with the caller's extras. When the client is read-only and the screen needs
 * authentication, the launch goes through RoRwSwitchLogic first. refresh forwards only to a
 * security screen that is currently shown.
 */
package atws.activity.config

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import atws.app.R
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.config.SettingScreen
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.app.BaseClient
import app.settings.SettingsActivity2

class SettingsActivity : SettingsActivity2(), ConfigMenuSupport {

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.settings)

        // Both fields are assigned before super.onCreateContent so the base implementation sees
        // them set; setupNavigation runs last.
        contentView2 = findViewById(R.id.nav_host_fragment)
        appBarLayout = findViewById<ViewGroup>(R.id.appBarLayout)

        super.onCreateContent(savedInstanceState)

        setupNavigation()
    }

    override fun onMenuShown() {
        // The qualified call uses the ConfigMenuSupport implementation.
        super<ConfigMenuSupport>.onMenuShown()
    }

    /**
     * The menu is shown only when isDeviceAllowed is true.
     */
    override fun shouldShowMenu() = isDeviceAllowed

    override fun getHeaderLayoutRes() = R.layout.window_title_tws_settings

    override fun hasAdjustResizeMode() = true

    override fun refresh() {
        // The current screen is the primary navigation fragment of the nav host's child manager;
        // any screen other than the security one ignores refresh.
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        val currentFragment = navHost?.childFragmentManager?.primaryNavigationFragment
        if (currentFragment is SecuritySettingFragment) {
            currentFragment.refreshSecurityItems()
        }
    }

    override fun getSubscriptionName() = "SettingsActivity"

    companion object {

        /**
         * Starts [SettingsActivity] with [targetPreferenceScreen], passing all the extras from [openSettingsArgs].
         * @param activity activity that initiated the request.
         * @param targetPreferenceScreen screen to open.
         * @param openSettingsArgs extras to pass to the started activity.
         */
        private fun launchSettings(activity: Activity, targetPreferenceScreen: SettingScreen, openSettingsArgs: Bundle?) {
            val intent: Intent = Intent(activity, SettingsActivity::class.java)
                    .putExtra("atws.configuration.settings_sub_screen", targetPreferenceScreen.id)
            // Caller extras are added after the sub-screen id, so an openSettingsArgs key
            // "atws.configuration.settings_sub_screen" would replace the target screen.
            openSettingsArgs?.let {
                intent.putExtras(it)
            }
            activity.startActivity(intent)
        }

        /**
         * Launches auth if required, otherwise delegates to [launchSettings].
         */
        @JvmStatic
        fun openSettings(activity: Activity, targetPreferenceScreen: SettingScreen, openSettingsArgs: Bundle? = null) {
            // Authentication is required only when both conditions hold; for example, a read-write
            // client opening the security screen launches directly. The callback ignores its
            // argument and launches once authentication completes.
            if (BaseClient.getInstance().isReadOnly() && targetPreferenceScreen.needAuthentication()) {
                RoRwSwitchLogic.startActivityOrAuth(
                        activity, null,
                        { _ -> launchSettings(activity, targetPreferenceScreen, openSettingsArgs) },
                        null, null
                )
            } else {
                launchSettings(activity, targetPreferenceScreen, openSettingsArgs)
            }
        }
    }
}
