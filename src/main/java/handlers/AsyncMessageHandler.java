package handlers;

import android.app.Activity;

import app.dialog3.AppDialog;

import notify.AlertEvent;

/**
 * Collects the messages the server sends while the user works and shows them in one dialog on
 * the current screen.
 */
public interface AsyncMessageHandler {

    void addMessage(AlertEvent message);

    void clear();

    void showPending(Activity activity);

    void hideDialog(Activity activity);

    /** The dialog on screen, null when none is shown. */
    AppDialog getCurrentDialog();
}
