/*
 * Lifecycle observer that receives local broadcasts for a given list of actions while its owner is
 * started. Both public constructors wrap the caller's callback in a TwsLocalBroadcastReceiver; the
 * receiver is registered in onStart and unregistered in onStop against an IntentFilter holding
 * every listed action. The companion sends such broadcasts through the application's
 * LocalBroadcastManager, with optional extras. The other lifecycle overrides only call super.
 */
package utils

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.nav.AppFacade

internal class TwsLocalBroadcastObserver private constructor(
    listenableActions: List<String>,
    private val receiver: TwsLocalBroadcastReceiver
) : DefaultLifecycleObserver {

    /**
     * Callback form that takes the action and the intent's extras.
     */
    constructor(listenableActions: List<String>, callback: (action: String, Bundle?) -> Unit) :
            this(listenableActions, TwsLocalBroadcastReceiver(callback))

    /** For callers that take the broadcast's context and intent as they came. */
    constructor(listenableActions: List<String>, callback: TwsLocalBroadcastReceiver.IntentCallback) :
            this(listenableActions, TwsLocalBroadcastReceiver(callback))

    private val filter: IntentFilter = IntentFilter()

    /**
     * Every listed action is added; an empty list leaves a filter that matches no broadcast.
     */
    init {
        for (listenableAction in listenableActions) {
            filter.addAction(listenableAction)
        }
    }

    private val broadcastManager: LocalBroadcastManager =
        LocalBroadcastManager.getInstance(AppFacade.platformAccess().application.applicationContext)


    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onResume(owner)
        // Paired with the unregister in onStop, so broadcasts are delivered only between start and
        // stop.
        broadcastManager.registerReceiver(receiver, filter)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onPause(owner)
        broadcastManager.unregisterReceiver(receiver)
    }

    companion object {
        /** The same as broadcastAction. */
        @JvmStatic
        fun sendBroadcast(action: String) = broadcastAction(action)

        @JvmStatic
        fun broadcastAction(action: String) {
            broadcastWithParams(action)
        }

        /**
         * Extras are copied into the intent; the default empty bundle sends the bare action.
         */
        fun broadcastWithParams(action: String, params: Bundle = bundleOf()) {
            val intent = Intent(action).putExtras(params)
            // Uses the application as context, so callers need no activity to send.
            LocalBroadcastManager.getInstance(AppFacade.platformAccess().application)
                .sendBroadcast(intent)
        }
    }
}
