package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Hands each local broadcast to its callback: either the action with its extras, or the raw
 * context and intent.
 */
public class TwsLocalBroadcastReceiver extends BroadcastReceiver {

    /**
     * A callback that wants the context and intent as they came.
     */
    public interface IntentCallback {
        Unit onBroadcast(Context context, Intent intent);
    }

    private final Function2<? super String, ? super Bundle, Unit> actionCallback;
    private final IntentCallback intentCallback;

    public TwsLocalBroadcastReceiver(Function2<? super String, ? super Bundle, Unit> callback) {
        this.actionCallback = callback;
        this.intentCallback = null;
    }

    public TwsLocalBroadcastReceiver(IntentCallback callback) {
        this.actionCallback = null;
        this.intentCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intentCallback != null) {
            intentCallback.onBroadcast(context, intent);
        } else if (intent.getAction() != null) {
            actionCallback.invoke(intent.getAction(), intent.getExtras());
        }
    }
}
