package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import atws.shared.persistent.ChartPreferencesHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receives the privacy mode broadcast (which carries no data) and tells the callback whether
 * privacy mode is now on.
 */
public class PrivacyModeBroadcastReceiver extends BroadcastReceiver {
    public final Function1<Boolean, Unit> onPrivacyMode;

    public PrivacyModeBroadcastReceiver(Function1<Boolean, Unit> onPrivacyMode) {
        this.onPrivacyMode = onPrivacyMode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onPrivacyMode.invoke(ChartPreferencesHolder.isPrivacyModeEnabled());
    }
}
