package atws.shared.app;

import android.app.Activity;

import app.attrs.Client;

import utils.CommonUtils2;

/**
 * Prepares a new pass through the startup screens: a restart that led here is done, the login
 * screen may be launched again and the client that the startup screens talk to exists.
 */
public class StartupPreparer {

    public static void prepare(Activity launcher) {
        CommonUtils2.logWithFlag("StartupPreparer.prepare() from " + launcher.getClass().getSimpleName(), true);
        AppRestarter.resetState();
        AutoLogoutMgr.logoutIntentSent = false;
        Client.getInstance2();
    }
}
