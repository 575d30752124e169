package com.ib.lorvavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells screens inside the app how a device report ended. The result is a local broadcast; a
 * receiver registered with register() gets it through onReportingResult. Results are sent only
 * while reporting results is enabled.
 */
public abstract class LorvaViaReportingBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "atws.lorvavia.REPORTING_RESULT";
    public static final String EXTRA_SUCCESS = "success";

    private static volatile boolean enabled = true;

    public static void onReportResult(Context context, boolean success) {
        if (enabled && context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION).putExtra(EXTRA_SUCCESS, success));
        }
    }

    public static void register(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION));
    }

    public static void setEnabled(Context context, boolean enable) {
        enabled = enable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onReportingResult(context, intent, intent.getBooleanExtra(EXTRA_SUCCESS, false));
    }

    public abstract void onReportingResult(Context context, Intent intent, boolean isSuccess);
}
