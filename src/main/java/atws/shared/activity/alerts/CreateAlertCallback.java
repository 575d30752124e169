/*
 * Handles the result of sending a new alert. On success it acknowledges dialog 25 and activates
 * the alert just created, using the send request's alert id and passing itself to
 * ActivateAlertCallback. On failure it logs and toasts the send error.
 */
package atws.shared.activity.alerts;

import app.alert.ActivateAlertRequest;
import app.alert.OperationCallback;
import app.alert.SendAlertRequest;
import app.dialog3.MessageDialog;

import atws.shared.app.BaseTwsPlatform;

import utils.CommonUtils2;

public class CreateAlertCallback implements OperationCallback {
    public final CreateAlertRunnable owner;
    public final SendAlertRequest sendRequest;
    public final ActivateAlertRequest activateRequest;

    public CreateAlertCallback(CreateAlertRunnable owner, SendAlertRequest sendRequest, ActivateAlertRequest activateRequest) {
        this.owner = owner;
        this.sendRequest = sendRequest;
        this.activateRequest = activateRequest;
    }

    public static void showError(CreateAlertCallback callback, String errorMsg) {
        callback.showErrorToast(errorMsg);
    }

    @Override
    public void onSuccess() {
        if (CommonUtils2.isLogEnabled()) {
            CommonUtils2.logDebug("New alert creation success");
        }
        MessageDialog.acknowledgeId(25);
        // ActivateAlertCallback reads sendRequest and activateRequest back from this object for
        // its messages.
        activateRequest.activateAlert(sendRequest.getAlertId(), true, new ActivateAlertCallback(this));
    }

    @Override
    public void onError() {
        CommonUtils2.logError("New alert creation failed:" + sendRequest.getError());
        showErrorToast(sendRequest.getError());
    }

    /**
     * Builds the toast through BaseTwsPlatform.runOnUiThread, using the owner's activity as the
     * context.
     */
    public final void showErrorToast(final String errorMsg) {
        BaseTwsPlatform.runOnUiThread(new ShowToastRunnable(this, errorMsg));
    }
}
