/*
 * A subscription for the performance-details section that drives a named REST web app. Subscribing
 * starts the URL logic, starts loading and registers a new command, while unsubscribing
 * unregisters that command before the base class cleanup runs. The handshake carries the account
 * id and the current quantity, which setQuantity can change later.
 */
package app.gardenor;

import app.melneno.CdSectionSubscription;

import atws.activity.melneno.restapiwebapp.NamedRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.persistent.CdSectionWrapperId;

import control.AllowedFeatures;
import control.Control;
import control.ExchangeUtils;

import melneno.RestWebAppName;
import melneno.WebAppDownloadRequest;
import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

public class PerformanceDetailsSubscription extends CdSectionSubscription {
    public RestWebAppUrlLogic urlLogic;
    /**
     * Starts at 1 and is sent in each handshake.
     */
    public int quantity = 1;
    public WebDrivenCommand command;

    public PerformanceDetailsSubscription() {
        super(CdSectionWrapperId.PERFORMANCE_DETAILS.getId());
    }

    @Override
    public String subscriptionName() {
        return "PerformanceDetailsWebAppSubscription";
    }

    @Override
    public WebDrivenCommand.Type commandType() {
        return WebDrivenCommand.Type.PERF;
    }

    @Override
    public String initialUrl() {
        return null;
    }

    @Override
    public WebAppHandshake createHandshake() {
        return new QuantityJsonRequest(accountId(), quantity);
    }

    @Override
    public WebAppDownloadRequest createDownloadRequest() {
        return null;
    }

    /**
     * Only a different value is stored; it is pushed to the web app at once only while subscribed,
     * and otherwise the next handshake carries it.
     */
    public void setQuantity(int qty) {
        if (qty != quantity) {
            quantity = qty;
            if (isSubscribed()) {
                sendToWebApp(QuantityMessages.buildQuantityChangeMessage(qty));
            }
        }
    }

    public static boolean isSupported(String conid) {
        return AllowedFeatures.isPerformanceDetailsEnabled() && ExchangeUtils.isSupported(conid);
    }

    /**
     * Resets the loaded flag and destroys any previous URL logic first, so a resubscribe does not
     * leave two running; a new command is created each time and registered last.
     */
    @Override
    public void onSubscribe() {
        loaded.set(false);
        if (urlLogic != null) {
            urlLogic.destroy();
        }
        urlLogic = new NamedRestWebAppUrlLogic(this, RestWebAppName.PERFORMANCE_DETAILS);
        urlLogic.start();

        startLoading();

        command = new WebDrivenCommand(commandKey(), commandCallback(), commandType().type());
        Control.getInstance().registerCommand(command);
    }

    /**
     * Unregisters the command from the last onSubscribe before the base class cleanup.
     */
    @Override
    public void onUnsubscribe() {
        Control.getInstance().unregisterCommand(command);
        super.onUnsubscribe();
    }
}
