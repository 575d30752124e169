/*
 * Holds a static entry point that registers for push notifications after an app upgrade.
 * Registration runs through PushRegistrationManager with a listener; success logs a new-token
 * analytics event and failure logs an error.
 */
package app.promotion

import app.push.PushRegistrationManager
import atws.shared.app.Analytics
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.ConfigStorage
import utils.CommonUtils2

abstract class PromotionPushManager {
    companion object {
        /**
         * Registers for push notifications after an upgrade unless push is already registered.
         * */
        @JvmStatic
        fun registerForPushIfNeeded() {
            // Only the UPGRADE state qualifies, and a registration already recorded in
            // ConfigStorage skips the request.
            if (BaseTwsPlatform.UpgradeState.UPGRADE == BaseTwsPlatform.getUpgradeState() && !ConfigStorage.instance.isPushRegistered) {
                PushRegistrationManager.getInstance().register(object : PushRegistrationManager.RegistrationListener {
                    override fun onSuccess(result: PushRegistrationManager.RegistrationResult?) {
                        // track notification token update event in analytics
                        Analytics.logEvent(Analytics.Event.FIREBASE_NEW_TOKEN)
                    }

                    // Errors are logged only; nothing retries here.
                    override fun onError(s: String?) = CommonUtils2.logError("PromotionPushManager.registerForPushIfNeeded() error = $s")
                })
            }
        }
    }
}
