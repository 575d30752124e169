package background;

import android.app.Activity;

import control.Control;

/**
 * Tells whether the connection was lost while the app waited in the background for the
 * authenticator app (SDSA) that it had started: from onSdsaStarted until clear, a connection that
 * is down counts as lost in the background (typically background data is off).
 */
public class BackgroundDisconnectTracker {

    private volatile boolean m_sdsaStarted;

    /**
     * The authenticator app was started from the given screen; the app goes to the background.
     */
    public void onSdsaStarted(Activity dsaActivity) {
        m_sdsaStarted = true;
    }

    public void clear() {
        m_sdsaStarted = false;
    }

    public boolean isDisconnected() {
        if (!m_sdsaStarted) {
            return false;
        }
        Control control = Control.getInstance();
        return control == null || !control.isConnected();
    }
}
