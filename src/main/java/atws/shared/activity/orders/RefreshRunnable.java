/*
 * Once the refresh task completes and the store is loaded, ends the refresh progress and
 * subscribes the order again.
 */
package atws.shared.activity.orders;

public class RefreshRunnable implements Runnable {
    public final RefreshTask task;

    public RefreshRunnable(RefreshTask t) {
        task = t;
    }

    @Override
    public void run() {
        OrderSubscriptionLogic logic = task.subscription;
        logic.controller.clearStateSync(logic.refreshSubscription);
        logic.subscribeOrder();
    }
}
