package bramevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.xml.tags.AlertFieldIds;

import atws.shared.activity.base.BaseSubscription;

import control.Control;

import dialogs.TradeResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import orders.AccountRelatedData;
import orders.AlertEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the close-all-positions requests (see AlertEvent) and keeps what the preview answered: a
 * preview shows the confirm dialog (110) with the server's text, confirming submits the orders;
 * a failure shows the error dialog (113). The reply carries JSON_PAYLOAD with "message",
 * "error" and "data" (string values, see AccountRelatedData); these keys were chosen here.
 */
public class AccountRelatedDataSubscription extends BaseSubscription {
    private AccountRelatedData accountData;
    private boolean waitingForPermission;
    private AlertEvent lastRequest;
    private String promptText;

    private final DataCallback replyCallback = new DataCallback() {
        @Override
        public void onReply(AlertMessage message) {
            onReplyReceived(message);
        }

        @Override
        public void onError(String error) {
            showError(error);
        }
    };

    public AccountRelatedDataSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /** The data of the last preview; null before one arrived. */
    public AccountRelatedData getAccountData() {
        return accountData;
    }

    public boolean isWaitingForPermission() {
        return waitingForPermission;
    }

    public void setWaitingForPermission(boolean waiting) {
        waitingForPermission = waiting;
    }

    public void sendOrderRequest(AlertEvent request) {
        lastRequest = request;
        Control.getInstance().sendMessage(request, replyCallback);
    }

    private void onReplyReceived(AlertMessage message) {
        String payload = AlertFieldIds.JSON_PAYLOAD.getString(message);
        try {
            JSONObject json = new JSONObject(payload != null ? payload : "{}");
            String error = json.optString("error", null);
            if (error != null) {
                showError(error);
                return;
            }
            Map<String, String> map = new HashMap<>();
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, data.optString(key));
                }
            }
            accountData = new AccountRelatedData(map, null, null, null, null, null, null, null);
            promptText = json.optString("message", "");
            runOnUiThread(() -> {
                Activity activity = getActivity();
                if (activity instanceof OrderPanelListener) {
                    ((OrderPanelListener) activity).onConfigChanged(accountData);
                }
                if (activity != null && !activity.isFinishing()) {
                    activity.showDialog(110);
                }
            });
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }

    private void showError(final String error) {
        runOnUiThread(() -> {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                Bundle args = new Bundle();
                args.putString("cap_error_message", error);
                activity.showDialog(113, args);
            }
        });
    }

    /** The preview's text; confirming submits the previewed orders and closes the screen. */
    public Dialog createConfirmDialog() {
        final Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (lastRequest != null) {
                        sendOrderRequest(AlertEvent.createSubmitRequest(lastRequest));
                    }
                    activity.finish();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public Dialog createErrorDialog(Activity activity, Bundle args) {
        return new TradeResult(activity);
    }

    @Override
    public String getSubscriptionName() {
        return "AccountRelatedDataSubscription";
    }
}
