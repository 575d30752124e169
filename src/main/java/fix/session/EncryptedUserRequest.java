/*
 * An outgoing message that sends a user name in tag 91, preceded by its length in tag 90, built
 * with no message type. The encrypted password is written to no tag; it only decides whether the
 * message is flagged sensitive and whether textFor replaces the text with a marker.
 */
package fix.session;

import app.logging.StringUtils;
import com.connection.connect.OutgoingMessage;
import com.connection.fix.FixUtils;

public class EncryptedUserRequest extends FixUtils implements OutgoingMessage {

    public final String userName;
    public final String encryptedPassword;

    public EncryptedUserRequest(String mockUserName, String encryptedToken) {
        userName = mockUserName;
        encryptedPassword = encryptedToken;
    }

    @Override
    public boolean isSensitive() {
        // The message is sensitive only when a non-empty password was given.
        return StringUtils.isNotEmpty(encryptedPassword);
    }

    @Override
    public boolean isLogon() {
        return false;
    }

    @Override
    public String getMessage() {
        return buildMessage(null);
    }

    @Override
    public void appendBody(StringBuffer sb) {
        // The length is the String char count, so "abc" gives 90=3; a null userName throws
        // NullPointerException here.
        appendTag(sb, 90, String.valueOf(userName.length()));
        appendTag(sb, 91, userName);
    }

    @Override
    public void prepare() {

    }

    @Override
    public long getTimeout() {
        return Long.MAX_VALUE;
    }

    @Override
    public String textFor(String raw) {
        if (StringUtils.isNotEmpty(encryptedPassword)) {
            // When a password is present, the logged text is this marker instead
            // of the raw message.
            return "[ENCRYPTED]";
        }
        return raw;
    }

    @Override
    public String getRequestId() {
        return null;
    }

    @Override
    public boolean isChallenge() {
        return false;
    }

    @Override
    public void markSent(boolean v) {

    }

    @Override
    public boolean isNsMessage() {
        return false;
    }
}
