/*
 * Adapts JsonResponseHandler events to the two-method ResponseCallback held in listener. Responses
 * pass through as payloads, while errors and timeouts both arrive as text; for a timeout that text
 * is the localized failed-by-timeout string.
 */
package app.contracts;

import app.callbacks.JsonResponseHandler;
import app.fix.AlertMessage;
import app.strings.LocalizedStrings;

import org.json.JSONObject;

public class CallbackAdapter extends JsonResponseHandler {
    public final ResponseCallback listener;

    public CallbackAdapter(ResponseCallback responseCallback) {
        this.listener = responseCallback;
    }

    @Override
    public void onError(String str) {
        this.listener.onText(str);
    }

    @Override
    public void onTimeout() {
        this.listener.onText(LocalizedStrings.getString(LocalizedStrings.failedByTimeout));
    }

    @Override
    public void onResponse(JSONObject jSONObject, AlertMessage alertMessage) {
        this.listener.onPayload(jSONObject, alertMessage);
    }

    public interface ResponseCallback {
        void onPayload(JSONObject jSONObject, AlertMessage alertMessage);

        void onText(String str);
    }
}
