/*
 * Declares the display operations for a login screen: text, loading and progress states, prompts,
 * success, and an error code.
 */
package com.connection.auth2;

import app.logging.LogEntry;

public interface AuthenticationUi {
    void showText(String text);

    void showLoading();

    void showPrompt(LogEntry entry);

    void clear();

    void setProgress(int progress);

    void hideProgress();

    void showSuccess();

    void showError(AuthenticationProtocol.AuthenticationErrorCode code);


}
