package atws.shared.activity.orders;

import atws.shared.activity.base.StateBoundSubscription;

import orders.DecisionMakerStore;

/**
 * Defers the order subscription until the decision store has loaded.
 */
public class RefreshTask extends StateBoundSubscription.DefaultProgressState {
    public final OrderSubscriptionLogic subscription;

    public RefreshTask(OrderSubscriptionLogic s, OrderSubscription c) {
        // The superclass is an inner class of the subscription and needs its instance.
        c.super();
        subscription = s;
    }

    @Override
    public void onComplete() {
        DecisionMakerStore.instance.whenLoaded(new RefreshRunnable(this));
    }
}
