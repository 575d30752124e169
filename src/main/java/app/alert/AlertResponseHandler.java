/*
 * Relays the outcome of an alert request to an AlertsListener: a failure message goes to
 * onFailure, and a response is wrapped in an AlertOrderResponse and passed to onAlerts.
 */
package app.alert;

import app.fix.AlertMessage;
import commands.BaseCommand;
import command.CommandHandler;
import app.commands.CommandListener;

public class AlertResponseHandler extends BaseCommand implements CommandListener, CommandHandler {
    public final AlertsListener callback;

    public AlertResponseHandler(AlertsListener alertCallbackProxy) {
        callback = alertCallbackProxy;
    }

    @Override
    public void onRequestFailed(String msg) {
        callback.onFailure(msg);
    }

    @Override
    public void onResponse(AlertMessage msg) {
        callback.onAlerts(new AlertOrderResponse(msg));
    }
}
