package ccpcloud;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks of the requests to the server's cloud storage (watchlists, scanners).
 */
public interface CcpCloudCallbacks {

    /**
     * The reply of a cloud storage request: onError with the ERROR field when the server failed
     * it, else onData with the JSON of its DATA field (empty when the reply has none) and the
     * reply itself.
     */
    interface ResponseCallback extends DataCallback {

        void onData(JSONObject data, AlertMessage message);

        @Override
        default void handle(AlertMessage message) {
            String error = message.getField(AlertFieldIds.ERROR.id());
            if (StringUtils.isNotEmpty(error)) {
                onError(error);
                return;
            }
            String data = message.getField(AlertFieldIds.DATA.id());
            JSONObject json;
            try {
                json = StringUtils.isNotEmpty(data) ? new JSONObject(data) : new JSONObject();
            } catch (JSONException e) {
                onError("Invalid cloud storage reply data: " + e.getMessage());
                return;
            }
            onData(json, message);
        }
    }
}
