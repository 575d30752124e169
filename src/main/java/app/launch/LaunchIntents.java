package app.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import atws.shared.app.AppStartupParamsMgr;

/**
 * Extras of the intent that leaves the startup screen for the login screen.
 */
public class LaunchIntents {

    /**
     * Read-only login is offered unless the startup mode needs read-write access; a mode that
     * needs login logs in again with the stored session where it can.
     */
    public static void addStartupModeExtras(AppStartupParamsMgr.StartupMode mode, Intent intent) {
        intent.putExtra("atws.form.login.ro", !mode.rwModeRequire());
        intent.putExtra("atws.paid.auto.login", mode.loginMode() == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED);
    }

    /**
     * The extras the startup screen was started with go on to the login screen; those already set
     * on the intent win.
     */
    public static void addActivityExtras(Activity activity, Intent intent) {
        Intent source = activity.getIntent();
        Bundle sourceExtras = source != null ? source.getExtras() : null;
        if (sourceExtras == null || sourceExtras.isEmpty()) {
            return;
        }
        Bundle merged = new Bundle(sourceExtras);
        Bundle own = intent.getExtras();
        if (own != null) {
            merged.putAll(own);
        }
        intent.replaceExtras(merged);
    }
}
