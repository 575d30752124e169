package handlers;

import android.app.Activity;

import app.contracts.PromptRequest;
import app.dialog3.AppDialog;

/**
 * Collects the questions the server asks while the user works and shows them one at a time on
 * the current screen.
 */
public interface AsyncPromptHandler {

    void addPrompt(PromptRequest prompt);

    void clear();

    void showPending(Activity activity);

    void hideDialog(Activity activity);

    /** The prompt dialog on screen, null when none is shown. */
    AppDialog getCurrentDialog();
}
