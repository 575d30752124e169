/*
 * Turns a quote info reply into a call on its Listener. An error text in the message takes
 * precedence; otherwise the JSON data field is parsed. A missing or empty data field gives
 * onResult(null), and data that fails to parse goes to onError instead.
 */
package app.contracts;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply to a quote info request ("qi"): the values of the asked placeholders as a JSON object,
 * or the reason it failed.
 */
public class ContractSubscriptionManager implements DataCallback {

    public interface Listener {
        void onResult(JSONObject placeholders);

        void onError(String error);
    }

    private final Listener listener;

    public ContractSubscriptionManager(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(AlertMessage message) {
        Message2 m = message.getMessage();
        String error = AlertFieldIds.ERROR_TEXT.get(m);
        if (StringUtils.isNotEmpty(error)) {
            listener.onError(error);
            // The return keeps a reply that has an error text from also reaching onResult.
            return;
        }
        String json = AlertFieldIds.JSON_DATA.get(m);
        try {
            listener.onResult(StringUtils.isNotEmpty(json) ? new JSONObject(json) : null);
        } catch (JSONException e) {
            listener.onError("quote info not readable: " + e.getMessage());
        }
    }

    @Override
    public void onError(String error) {
        // Errors of the request itself reach the listener by the same onError path as error texts
        // in a reply.
        listener.onError(error);
    }
}
