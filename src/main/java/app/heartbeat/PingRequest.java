package app.heartbeat;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

/**
 * Heartbeat message (type "H"): the client's ping (sub-type "R", answered by the server with
 * sub-type "A" and the ping's id as request id) or the client's answer to a heartbeat request of
 * the server (sub-type "A" with the server's request id).
 */
public class PingRequest extends FixMessage {

    /** Answer when no reply came within this time (ms). */
    public static final long TIMEOUT_MS = 30000;

    public PingRequest() {
        super(MessageTypes.HEARTBEAT);
    }

    /** The client's ping, with a new message id. */
    public static PingRequest create() {
        PingRequest ping = new PingRequest();
        ping.addField(AlertFieldIds.SUB_TYPE_TAG.create(MessageTypes.HEARTBEAT_REQUEST));
        ping.addNewId();
        return ping;
    }

    /** The answer to the server's heartbeat request of the id. */
    public static PingRequest fromRequestId(String requestId) {
        PingRequest answer = new PingRequest();
        answer.addField(AlertFieldIds.SUB_TYPE_TAG.create(MessageTypes.HEARTBEAT_ANSWER));
        answer.addField(AlertFieldIds.REQUEST_ID_TAG.create(requestId));
        return answer;
    }
}
