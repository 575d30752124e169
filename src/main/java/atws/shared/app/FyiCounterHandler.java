package atws.shared.app;

import android.app.Activity;

import app.session.SessionEvent;

/**
 * Reacts to the login state on behalf of the FYI counter and shows a pending FYI on a screen
 * when one is due.
 */
public abstract class FyiCounterHandler {

    public abstract void onLoginState(SessionEvent evt);

    /** Shows a pending FYI on the activity; true when one was shown. */
    public abstract boolean tryShowFyi(Activity activity);
}
