/*
 * An outgoing message of type "U" that carries a challenge value in tag 6556 and the fixed value
 * 0xf6 in tag 6040. It marks itself as sensitive and as a challenge, never times out, has no
 * request id, and textFor returns its text unchanged.
 */
package fix.session;

import com.connection.connect.OutgoingMessage;
import com.connection.fix.FixUtils;

public class ChallengeRequest extends FixUtils implements OutgoingMessage {

    public final String challengeValue;

    public ChallengeRequest(String value) {
        challengeValue = value;
    }

    @Override
    public boolean isSensitive() {
        return true;
    }

    @Override
    public boolean isLogon() {
        return false;
    }

    @Override
    public String getMessage() {
        return buildMessage("U");
    }

    @Override
    public void appendBody(StringBuffer sb) {
        appendTag(sb, 6556, challengeValue);
        // String.valueOf on the int writes the decimal form "246".
        appendTag(sb, 6040, String.valueOf(0xf6));
    }

    @Override
    public void prepare() {

    }

    @Override
    public long getTimeout() {
        return Long.MAX_VALUE;
    }

    @Override
    public String textFor(String s) {
        return s;
    }

    @Override
    public String getRequestId() {
        return null;
    }

    @Override
    public boolean isChallenge() {
        return true;
    }

    @Override
    public void markSent(boolean v) {

    }

    @Override
    public boolean isNsMessage() {
        return false;
    }
}
