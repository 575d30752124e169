/*
 * Lifecycle observer that listens for the "atws.PRIVACY_MODE_ACTION" local broadcast only while
 * its owner is resumed. The callback is handed to a PrivacyModeBroadcastReceiver, which is
 * registered on resume and unregistered on pause. The remaining lifecycle overrides only call
 * super.
 */
package utils

import android.content.IntentFilter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.nav.ActivityDialogs
import app.nav.AppFacade
import atws.shared.util.ActivityStateUtils

internal class PrivacyModeObserver(onPrivacyMode: (Boolean) -> Unit): DefaultLifecycleObserver {
    private val broadcastManager: LocalBroadcastManager =
        LocalBroadcastManager.getInstance(AppFacade.platformAccess().application.applicationContext)

    private val receiver: PrivacyModeBroadcastReceiver = PrivacyModeBroadcastReceiver(onPrivacyMode)
    private val filter: IntentFilter = IntentFilter("atws.PRIVACY_MODE_ACTION")

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // Pairs with the registration in onResume; each resume registers again, so this keeps one
        // registration per resumed period.
        broadcastManager.unregisterReceiver(receiver)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        broadcastManager.registerReceiver(receiver, filter)
        // Invokes the callback at once, with whether the current activity is ready, so the state
        // is set before any broadcast arrives.
        receiver.onPrivacyMode.invoke(ActivityStateUtils.isActivityReady(ActivityDialogs.currentActivity))
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }
}
