package com.raltara.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push broadcast: starts the push service (getServiceClass) so the push socket
 * connects, and lets the app process the push.
 */
public abstract class PushBroadcastReceiver extends BroadcastReceiver {

    /** The app's PushService subclass. */
    public abstract Class getServiceClass();

    /** The app processes the push. */
    public abstract void onPushReceived(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        PushJobSchedulerService.logMessage("onReceive " + (intent != null ? intent.getAction() : null), true, "PushBroadcastReceiver.");
        try {
            context.startService(new Intent(context, getServiceClass()));
        } catch (RuntimeException e) {
            // Background start limits: the app still processes the push below.
            PushJobSchedulerService.logException("startService failed", e, "PushBroadcastReceiver.");
        }
        onPushReceived(context);
    }
}
