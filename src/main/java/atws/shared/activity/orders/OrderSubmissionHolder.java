/*
 * Follows one order record that comes from the Control singleton by id, and subscribes an inner
 * callback to it once connected. The callback forwards data, errors and completion to the host and
 * to an optional dialog view. With a listener, a ChangeTracker keeps the last two status texts so
 * the listener can tell whether the status changed; unsubscribe resets it. The subscribed flag
 * keeps subscribe from running twice until unsubscribe clears it.
 */
package atws.shared.activity.orders;

import resources.StringResources;

import app.resources.StringIds;

import androidx.core.util.Pair;

import atws.shared.orders.OrderStatus;

import java.util.Map;
import java.util.Objects;

import orders.OrderData;
import orders.OrderRequestCallback;
import orders.OrderRulesResponse;
import orders.OrderStatusRecord;

public class OrderSubmissionHolder {

    public final OrderCallbackListener callback = new OrderCallbackListener();

    public final OrderStatusRecord order;
    public final OrderStateListener listener;
    public final ChangeTracker tracker;

    public boolean subscribed;
    public final OrderEntryCallbacks2 host;

    public OrderSubmissionHolder(OrderEntryCallbacks2 host, Long id, OrderStateListener listener) {
        this.host = host;
        this.order = control.Control.getInstance().newOrdersCommand(id);
        this.listener = listener;
        // A tracker exists only when a listener is given, and onEmpty needs both.
        this.tracker = listener != null ? new ChangeTracker() : null;
    }

    public OrderData createOrder(OrderRulesResponse rules) {
        return new OrderData.RulesOrderData(order, rules);
    }

    /**
     * When the record is already connected, onEmpty runs at once, which clears the host and
     * dismisses the view just attached.
     */
    public void attachView(OrderDialogView fragment) {
        callback.setView(fragment);
        if (order.isConnected()) {
            callback.onEmpty();
        }
    }

    public OrderStatusRecord getOrderHandle() {
        return order;
    }

    public void detachView() {
        callback.setView(null);
    }

    /**
     * Does nothing when already subscribed, when there is no record or when Control is not
     * connected. With blockUntilRun false, the host gets notifyDone before the subscription
     * starts.
     */
    public void subscribe(boolean blockUntilRun) {
        if (order != null && !subscribed && control.Control.getInstance().isConnectedFlag()) {
            if (!blockUntilRun) {
                host.notifyDone();
            }

            order.subscribe(callback);
            subscribed = true;
        }
    }

    public void unsubscribe() {
        if (order != null && subscribed) {
            order.unsubscribe();
            subscribed = false;
        }

        // The tracker is reset even when there was no subscription.
        if (tracker != null) {
            tracker.reset();
        }
    }

    public class OrderCallbackListener implements OrderRequestCallback {

        public OrderDialogView view;

        @Override
        public void onData(Map ignored, Long ourOrderId, Long parentOrderId, String message, String error) {
            host.updateRules(ignored, ourOrderId, parentOrderId, message, error);
        }

        @Override
        public void onEmpty() {
            host.onClear();
            OrderDialogView fragment = view;
            if (fragment != null) {
                fragment.dismissView();
            }

            final OrderStatusRecord newOrder = getOrderHandle();
            // Tracker work happens only while the record is connected. A status that is neither
            // done nor cancelled pushes the status text and notifies the listener; a done status
            // calls onCleared; a cancelled status does neither.
            if (listener != null && tracker != null &&
                    newOrder.isConnected()) {

                if (!OrderStatus.doneOrCancelled(newOrder.getOrdStatus())) {
                    //Order in connected and not done
                    tracker.update(newOrder.getStatusText());
                    listener.onTrackerChanged(tracker);
                } else if (OrderStatus.orderDone(newOrder.getOrdStatus())) {
                    listener.onCleared();
                }
            }
        }

        @Override
        public void onError(String message) {
            // With a null host, neither the view nor the host hears the error.
            if (host != null) {
                OrderDialogView fragment = view;
                if (fragment != null) {
                    fragment.showMessage(message);
                }
                host.onPriceTextChanged(message);
            }
        }

        @Override
        public void onDone() {
            String message = StringResources.getString(StringIds.Up);
            // The host gets the fixed message even when no view is attached.
            if (host != null) {
                host.onPriceTextChanged(message);
            }
            OrderDialogView fragment = view;
            if (fragment != null) {
                fragment.showMessage(message);
            }
        }

        public void setView(OrderDialogView fragment) {
            this.view = fragment;
        }
    }

    static public class ChangeTracker {

        public Pair<String, String> pair;

        public ChangeTracker() {
            reset();
        }

        public static Pair<String, String> createEmptyPair() {
            return new Pair<>(null, null);
        }

        /**
         * Shifts the pair: the new status becomes first and the old first becomes second. Example:
         * after reset it is (null, null); update("A") gives (A, null), so hasChanged is true; a
         * second update("A") gives (A, A), so it is false.
         */
        public void update(String ordStatus) {
            pair = new Pair<>(ordStatus, pair.first);
        }

        public boolean hasChanged() {
            return !Objects.equals(pair.first, pair.second);
        }

        public void reset() {
            pair = createEmptyPair();
        }
    }

    public interface OrderStateListener {

        void onTrackerChanged(OrderSubmissionHolder.ChangeTracker tracker);

        /**
         * No-op by default, so listeners need only handle tracker changes.
         */
        default void onCleared() {
        }
    }
}
