package heartbeat;

import app.heartbeat.MessageTypes;
import app.heartbeat.PingRequest;
import app.xml.tags.AlertFieldIds;

/**
 * A heartbeat the app sends on its own account, e.g. to bring a dropped session back: with a
 * request id it answers the server's request, without one it is a new ping. The reason and attempt
 * say why it was sent.
 */
public class HeartbeatRequest extends PingRequest {
    private final String m_reason;
    private final int m_attempt;

    private HeartbeatRequest(String reason, int attempt) {
        m_reason = reason;
        m_attempt = attempt;
    }

    public static HeartbeatRequest create(String requestId, String reason, int attempt) {
        HeartbeatRequest request = new HeartbeatRequest(reason, attempt);
        if (requestId != null) {
            request.addField(AlertFieldIds.SUB_TYPE_TAG.create(MessageTypes.HEARTBEAT_ANSWER));
            request.addField(AlertFieldIds.REQUEST_ID_TAG.create(requestId));
        } else {
            request.addField(AlertFieldIds.SUB_TYPE_TAG.create(MessageTypes.HEARTBEAT_REQUEST));
            request.addNewId();
        }
        return request;
    }

    @Override
    public String toString() {
        return "HeartbeatRequest[" + m_reason + ", attempt " + m_attempt + "]";
    }
}
