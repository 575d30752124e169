package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import events.UpdateEvent;

import orders.OrderRequest;
import orders.OrderRulesResponse;

/**
 * What an order logic asks of and reports to the screen it works for: its views and activity, the
 * order request it builds, and the order flow (rules received, order loaded, submitted, failed).
 */
public interface OrderEntryCallback {

    void onStateUpdate(UpdateEvent event);

    OrderRequest buildOrderRequest(OrderRequestParams params);

    void onOrderSubmitted(Activity activity, Long orderId, String message);

    void onRulesReceived(OrderRulesResponse response, char side);

    View findViewById(int id);

    Activity getActivity();

    void orderRequestFailed(String reason);

    /** The order the logic loads arrived or changed. */
    void onOrderLoaded();
}
