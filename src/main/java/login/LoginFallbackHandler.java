package login;

import app.fix.AlertMessage;
import app.fix.Message2;
import app.login.LoginCallback;
import app.logging.LogEntry;
import app.xml.tags.AlertFieldIds;

/**
 * A login message without user name, session token or token data: the server either explains
 * why the login cannot go on (message text: reported as the login error), or it accepted the
 * connection without an authentication step and the message holds the login data.
 */
public class LoginFallbackHandler {

    public final LoginCallback processor;

    public LoginFallbackHandler(LoginCallback processor) {
        this.processor = processor;
    }

    public void handle(AlertMessage message) {
        Message2 fields = message.getFields();
        String text = AlertFieldIds.MESSAGE_TEXT.getString(fields);
        if (text != null && !text.isEmpty()) {
            String reason = AlertFieldIds.DISCONNECT_REASON_TAG.getString(fields);
            processor.onError(LogEntry.create(text, reason != null && !reason.isEmpty() ? reason : "login refused"));
        } else {
            processor.onForwardAuth(message);
        }
    }
}
