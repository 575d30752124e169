package app.attrs;

import control.Control;

/**
 * The alert events (messages the server sends while the user works) queued for the screens: a
 * starting platform drops the ones an earlier run in this process left queued.
 */
public final class AlertEvent {

    private AlertEvent() {
    }

    public static void reset() {
        Control.getInstance().getAuthProviderValue().getMessages().clear();
    }
}
