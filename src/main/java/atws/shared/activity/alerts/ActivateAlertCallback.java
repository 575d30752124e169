/*
 * Final step of alert creation. It receives the result of activating the alert that
 * CreateAlertCallback just sent, and logs success at debug level. On failure it logs the error and
 * shows it as a toast.
 */
package atws.shared.activity.alerts;

import app.alert.OperationCallback;

import utils.CommonUtils2;

public class ActivateAlertCallback implements OperationCallback {
    /**
     * Gives access to the alert id and to both request objects used in the messages.
     */
    public final CreateAlertCallback callback;

    public ActivateAlertCallback(final CreateAlertCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        if (CommonUtils2.isLogEnabled()) {
            CommonUtils2.logDebug("[alertId=" + callback.sendRequest.getAlertId() + "] Alert status set to " + ("active=" + true));
        }
    }

    @Override
    public void onError() {
        CommonUtils2.logError("[alertId=" + callback.sendRequest.getAlertId() + ";" + ("active=" + true) + " failed:" + callback.activateRequest.getError());
        CreateAlertCallback.showError(callback, "Activation/Deactivation failed:" + callback.activateRequest.getError());
    }
}
