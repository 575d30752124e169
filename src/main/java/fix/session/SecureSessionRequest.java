/*
 * An NS message that sends a session id after the shared header, optionally with a token. A
 * non-empty token makes the message sensitive and makes textFor return the token in place of the
 * text it was given. getMessage and toString both return the built header.
 */
package fix.session;

import app.logging.StringUtils;
import com.connection.connect.OutgoingMessage;

public class SecureSessionRequest extends FixMessageBase implements OutgoingMessage {

    public final String sessionId;
    public final String sessionToken;

    public SecureSessionRequest(String id) {
        this(id, null);
    }

    public SecureSessionRequest(String id, String token) {
        // Following the superclass argument order, NS_SECURE_MESSAGE becomes versionMajor and 0x26
        // becomes msgType.
        super(NS_SECURE_MESSAGE, 0x26);
        sessionId = id;
        sessionToken = token;
    }

    @Override
    public long getTimeout() {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean isSensitive() {
        return StringUtils.isNotEmpty(sessionToken);
    }

    @Override
    public boolean isLogon() {
        return false;
    }

    @Override
    public boolean isNsMessage() {
        return true;
    }

    @Override
    public String getRequestId() {
        return null;
    }

    public String toString() {
        return buildHeader();
    }

    @Override
    public String getMessage() {
        return buildHeader();
    }

    @Override
    public String textFor(String in) {
        return StringUtils.isNotEmpty(sessionToken)
                ? sessionToken
                : in;
    }

    @Override
    public boolean isChallenge() {
        return false;
    }

    @Override
    public void markSent(boolean v) {
    }

    @Override
    public String buildHeader() {
        StringBuilder line = new StringBuilder(super.buildHeader());
        // A null session id is appended as the text "null".
        line.append(sessionId).append(';');
        return line.toString();
    }
}
