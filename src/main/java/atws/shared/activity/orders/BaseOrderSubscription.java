package atws.shared.activity.orders;

import atws.shared.activity.base.BaseSubscription;

import control.Record;

import orders.OrderRulesResponse;

/**
 * The subscription of a screen that places orders on one contract's record and draws them on its
 * chart (the exit strategy screen). The screen answers the order flow: the rules that arrive, the
 * preview, the completion and the status messages.
 */
public abstract class BaseOrderSubscription extends BaseSubscription {

    public BaseOrderSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /** The record of the contract the orders are for. */
    public abstract Record record();

    /** Rules of an order of this screen arrived (the primary or the secondary ones). */
    public abstract void onOrderRules(OrderRulesResponse response);

    public abstract void onPreviewStarted();

    public abstract void onOrderPreviewed(Long orderId, Long parentId, boolean success);

    public abstract boolean isPreviewRequired();

    public abstract void onOrderCompleted(Long orderId, Long parentId, String message);

    public abstract void onStatusMessage(String message);

    public abstract void onCancel();

    public abstract void onAccountChanged();

    public abstract void onRefresh();

    /** The answer to a rules request (see OrderRulesListener). */
    public void onRules(OrderRulesResponse response) {
        onOrderRules(response);
    }

    /** A rules request failed: its reason is the screen's status message. */
    public void onError(String reason) {
        onStatusMessage(reason);
    }

    /** The subscription of the screen this one's screen belongs to. */
    public BaseSubscription getActivitySubscription() {
        return getParent();
    }

    /** The contract id of the record; null without a record. */
    public String getConid() {
        Record record = record();
        return record != null ? record.conid() : null;
    }
}
