/*
 * An outgoing message whose type is given by the caller and whose body holds only the id, in tag
 * 112. It is not sensitive, never times out and returns text unchanged from textFor. getRequestId
 * reports null, so the id travels only inside the body.
 */
package fix.session;

import com.connection.connect.OutgoingMessage;
import com.connection.fix.FixUtils;

/**
 * TestRequest message
 */
public class TestRequest extends FixUtils implements OutgoingMessage {

    public final String requestId;
    public final String requestType;

    /**
     * The arguments come in the order type, then id.
     */
    public TestRequest(String type, String id) {
        requestId = id;
        requestType = type;
    }

    @Override
    public boolean isSensitive() {
        return false;
    }

    @Override
    public boolean isLogon() {
        return false;
    }

    @Override
    public String getMessage() {
        return buildMessage(requestType);
    }

    @Override
    public void appendBody(StringBuffer sb) {
        appendTag(sb, 112, requestId);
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
        return false;
    }

    @Override
    public void markSent(boolean z) {

    }

    @Override
    public boolean isNsMessage() {
        return false;
    }

    @Override
    public String toString() {
        // Shows the type and the id, for example "TestRequest [type=1, req ID=abc]".
        return String.format("TestRequest [type=%s, req ID=%s]", requestType, requestId);
    }
}
