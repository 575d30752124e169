/*
 * Alert subscription that passes nearly every alert operation to one editor delegate, which the
 * subclass creates once per instance. The loaded and edited alerts, condition flags, pending title
 * and subtitle, and alert id all live in that delegate, and this class only forwards calls to it.
 * Subscribing cancels any pending alert, unsubscribing clears pending data, and the subscription
 * reports itself as not persistent.
 */
package atws.activity.alerts;

import app.alert.AlertInfo;

import atws.shared.activity.alerts.AlertEditorBase;
import atws.shared.activity.alerts.AlertEntryBase;
import atws.shared.activity.alerts.AlertSubscription;
import atws.shared.activity.base.BaseSubscription;

public abstract class AlertBaseSubscription extends AlertSubscription {
    /**
     * This field initializer calls createDelegate after the superclass constructor but before any
     * subclass field is set, so overrides must rely only on their argument.
     */
    private final AlertEditorBase delegate = createDelegate(this);

    public AlertBaseSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey, true);
    }

    public abstract AlertEditorBase createDelegate(AlertSubscription alertSubscription);

    public AlertEditorBase getDelegate() {
        return this.delegate;
    }

    public void setDescription(String str) {
        // The text goes to the delegate's error display with no action attached.
        getDelegate().showErrorWithAction(str, null);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public AlertInfo getLoadedAlert() {
        return getDelegate().getLoadedAlert();
    }

    @Override
    public AlertInfo getEditedAlert() {
        return getDelegate().getEditedAlert();
    }

    /**
     * The alert as last saved, which the alert dialog compares the edited one with.
     */
    public AlertInfo getOriginalItem() {
        // Returns the delegate's edited alert, the same value getEditedAlert gives.
        return getDelegate().getEditedAlert();
    }

    @Override
    public boolean[] getConditionFlags() {
        return getDelegate().getConditionFlags();
    }

    @Override
    public void clearAlertState() {
        getDelegate().clearAlertState();
    }

    /** The alert data was reset: the loaded alert and its condition flags are dropped. */
    public void onDataReset() {
        clearAlertState();
    }

    @Override
    public void loadFromSource(AlertEntryBase alertEntryBase) {
        getDelegate().loadFromSource(alertEntryBase);
    }

    public void selectAccount(String str) {
        // The account string is stored as the delegate's pending alert title.
        getDelegate().setPendingAlertTitle(str);
    }

    public void setAlertId(Long l) {
        getDelegate().setAlertId(l);
    }

    public void setSymbolFilter(String str) {
        // The symbol filter is stored as the delegate's pending alert subtitle.
        getDelegate().setPendingAlertSubtitle(str);
    }

    @Override
    public void onSubscribe() {
        getDelegate().cancelPendingAlert();
    }

    @Override
    public void onUnsubscribe() {
        getDelegate().clearPending();
    }
}
