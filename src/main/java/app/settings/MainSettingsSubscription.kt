/*
 * Subscription for the main settings screen whose lifecycle hooks do nothing; it only forwards
 * navigation requests to its fragment when that fragment is a MainSettingsFragment.
 */
package app.settings

import android.app.Activity
import android.os.Bundle
import atws.activity.config.MainSettingsFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.config.SettingScreen

class MainSettingsSubscription(key: BaseSubscription.SubscriptionKey) : BaseSubscription(key, true) {

    override fun onCreate(activity: Activity) {
    }

    override fun onStart() {
    }

    override fun onFinishHook(activity: Activity) {
    }

    override fun onRelogin() {
    }

    override fun getSubscriptionName(): String {
        return "MainSettingsSubscription"
    }

    /**
     * Navigation works only while the subscription's fragment is a MainSettingsFragment; if the
     * fragment is absent or of another type, the request is logged as an error and dropped.
     */
    fun navigateToSetting(settingType: SettingScreen, addToBackStack: Boolean, args: Bundle?) {
        val baseFragmentHost = fragment as? MainSettingsFragment
        if (baseFragmentHost != null) {
            logger.info(".requestNavigation to $settingType")
            baseFragmentHost.navigateToSettingScreen(settingType, addToBackStack, args)
        } else {
            logger.error(".requestNavigation had null as a fragment.")
        }
    }
}
