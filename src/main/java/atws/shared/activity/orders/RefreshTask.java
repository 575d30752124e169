package atws.shared.activity.orders;

import atws.shared.activity.base.StateBoundSubscription;

import orders.DecisionMakerStore;

/**
 * Defers the order subscription until the decision store has loaded.
 */
public class RefreshTask extends StateBoundSubscription.DefaultProgressState {
    public final OrderSubscriptionLogic subscription;

    public RefreshTask(OrderSubscriptionLogic s, OrderPageBase c) {
        // The superclass is an inner class of OrderPageBase and needs its instance.
        c.super();
        subscription = s;
    }

    @Override
    public void execute() {
        DecisionMakerStore.instance.whenLoaded(new RefreshRunnable(this));
    }
}
