package atws.activity.base;

import android.app.Activity;

import app.nav.AppFacade;

/**
 * Shows the app host's messages over one screen.
 */
public class ActivityMessages {

    private final Activity m_activity;

    public ActivityMessages(Activity activity) {
        m_activity = activity;
    }

    /**
     * Shows the host's message for the screen; the text, when not null, names what it points at.
     */
    public void showMessage(String message) {
        AppFacade.instance().showMessage(m_activity, message);
    }
}
