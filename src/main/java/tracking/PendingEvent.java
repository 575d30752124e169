package tracking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A telemetry event ready to be sent: its action, its JSON and the time it happened.
 */
public class PendingEvent {
    public final String action;
    public final JSONObject event;
    public final long time;

    /** A null time is now. */
    public PendingEvent(String action, JSONObject event, Long time) {
        this.action = action;
        this.event = event != null ? event : new JSONObject();
        this.time = time != null ? time : System.currentTimeMillis();
    }

    /** The event as sent: its fields with the action ("a") and the time ("t") when missing. */
    public String toPayload() {
        try {
            if (!event.has("a") && action != null) {
                event.put("a", action);
            }
            if (!event.has("t")) {
                event.put("t", time);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return event.toString();
    }

    @Override
    public String toString() {
        return "PendingEvent[" + action + "]";
    }
}
