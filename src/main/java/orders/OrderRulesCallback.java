/*
 * Passes command results to an OrderRulesListener. An error message goes through as it is, and a
 * success response is first parsed by OrderRulesResponse.fromMessage. After either one the
 * listener reference is cleared.
 */
package orders;

import app.fix.AlertMessage;

public class OrderRulesCallback extends commands.BaseCommand {

    public OrderRulesListener listener;

    public OrderRulesCallback(OrderRulesListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String errorMessage) {
        listener.onError(errorMessage);
        listener = null;
    }

    @Override
    public void onSuccess(AlertMessage response) {
        OrderRulesResponse orderRules = OrderRulesResponse.fromMessage(response);
        listener.onRules(orderRules);
        listener = null;
    }
}
