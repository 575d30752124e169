/*
 * Starts creating an alert for one email and account. Each run builds a new AlertInfo and fresh
 * send and activate requests, and CreateAlertCallback chains the activation after the send
 * succeeds.
 */
package atws.shared.activity.alerts;

import android.app.Activity;

import account.Account;

import app.alert.ActivateAlertRequest;
import app.alert.AlertInfo;
import app.alert.SendAlertRequest;

public class CreateAlertRunnable implements Runnable {
    public final String email;
    public final Account account;
    /**
     * Used as the context for error toasts that ShowToastRunnable shows.
     */
    public final Activity activity;

    public CreateAlertRunnable(final String email, final Account account, final Activity activity) {
        this.email = email;
        this.account = account;
        this.activity = activity;
    }

    @Override
    public void run() {
        final AlertInfo alert = AlertInfo.newForSymbol(email, account);
        final ActivateAlertRequest activateAlertRequest = new ActivateAlertRequest();
        final SendAlertRequest alertRequest = new SendAlertRequest();
        alertRequest.sendAlert(true, alert, new CreateAlertCallback(this, alertRequest, activateAlertRequest));
    }
}
