package atws.shared.persistent;

import android.app.Application;
import android.content.Context;

import app.tst.access.AuthDialogHelper;

/**
 * What the platform sets up on start for the stored login data: the local authentication (the
 * app's own fingerprint and PIN dialogs) that guards the stored tokens needs the application
 * before any screen asks for it.
 */
public final class AppStartup {

    private AppStartup() {
    }

    public static void initialize(Context context) {
        AuthDialogHelper.init((Application) context.getApplicationContext());
    }
}
