/*
 * Adapts the base message callback to the two-method MessageCallback. Failures and timeouts both
 * become onError, with a timeout reported as a localized failed-by-timeout string. JSON responses
 * pass through to onResponse together with their alert message.
 */
package app.contracts;

import app.callback.BaseMessageCallback;
import app.fix.AlertMessage;
import app.strings.LocalizedStrings;

import org.json.JSONObject;

public class MessageForwarder extends BaseMessageCallback {
    public final MessageCallback m_callback;

    public MessageForwarder(MessageCallback callback) {
        this.m_callback = callback;
    }

    @Override
    public void onFailure(String message) {
        this.m_callback.onError(message);
    }

    @Override
    public void onTimeout() {
        this.m_callback.onError(LocalizedStrings.getString(LocalizedStrings.failedByTimeout));
    }

    @Override
    public void onJson(JSONObject json, AlertMessage message) {
        this.m_callback.onResponse(json, message);
    }

    /**
     * Implementers can tell a timeout from any other failure only by the message text.
     */
    public interface MessageCallback {
        void onError(String message);
        void onResponse(JSONObject response, AlertMessage alert);
    }

}
