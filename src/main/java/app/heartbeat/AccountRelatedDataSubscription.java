package app.heartbeat;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.CommonUtils2;

/**
 * Account subscription messages (notify "u" with sub-type R, O or L): each goes to the handler
 * registered for its request id, else to the one registered for its sub-type.
 */
public class AccountRelatedDataSubscription {

    public final Map<String, DataCallback> byRequestId = new ConcurrentHashMap<>();
    public final Map<String, DataCallback> bySubtype = new ConcurrentHashMap<>();

    public void register(String requestId, DataCallback handler) {
        byRequestId.put(requestId, handler);
    }

    public void registerSubtype(String subtype, DataCallback handler) {
        bySubtype.put(subtype, handler);
    }

    public void unregister(String requestId) {
        byRequestId.remove(requestId);
    }

    public void dispatch(AlertMessage message, String subtype, String requestId) {
        DataCallback handler = requestId != null ? byRequestId.get(requestId) : null;
        if (handler == null && subtype != null) {
            handler = bySubtype.get(subtype);
        }
        if (handler != null) {
            handler.handle(message);
        } else {
            CommonUtils2.logWarning("account message without handler: subtype=" + subtype + " requestId=" + requestId);
        }
    }
}
