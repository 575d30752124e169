package sso;

import android.content.Context;

import app.sso.SsoAuthenticator;

import ssoserver.SsoAction;

/**
 * Opens the page of an SSO action (in the app or the browser that the action names).
 */
public final class SsoLauncher {

    private SsoLauncher() {
    }

    public static boolean openSsoByType(Context context, SsoAction action) {
        return SsoAuthenticator.openSsoByType(context, action);
    }
}
