/*
 * Adapts order command events to an OrderSubmitCallback. Each received message becomes an
 * OrderMessage filled from every registered column and is passed to onItem; failures and timeouts
 * map to onError and onDone. dispatchIfMatched lets a caller offer a submit response, which is
 * claimed only when its order id equals the callback's request id.
 */
package orders;

import java.util.Map;

import app.fix.AlertMessage;
import app.logging.StringUtils;
import commands.BaseCommand;

public class OrderMessageHandler extends BaseCommand {

    public final OrderSubmitCallback callback;
    /**
     * Fixed at construction; this class only exposes it through isEnabled and does not check it
     * itself.
     */
    public final boolean enabled;

    public OrderMessageHandler(OrderSubmitCallback callback, boolean enabled) {
        this.callback = callback;
        this.enabled = enabled;
    }

    @Override
    public void onFail(String s) {
        callback.onError(s);
    }

    @Override
    public void onTimeout() {
        callback.onDone();
    }

    @Override
    public void onMessage(final AlertMessage m) {
        final OrderMessage message = new OrderMessage(m);
        // The constructor copies only type, CONID and order id, so this call is what brings in the
        // remaining column values.
        OrderColumns.fillOrder(m, message);
        callback.onItem(message);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean dispatchIfMatched(AlertMessage m) {
        OrderSubmitMessage submitMessage = new OrderSubmitMessage(m);
        // A match is claimed even when there are no warnings; onData is called only when the
        // warnings map is non-empty, and a false return means the response belongs to some other
        // request.
        if (StringUtils.areEqual(callback.getRequestId(), submitMessage.getOrderId())) {
            Map warnings = submitMessage.getWarnings();
            if (warnings != null && warnings.size() > 0) {
                callback.onData(warnings, submitMessage.getOrderId(), submitMessage.getParentOrderId(), submitMessage.getAccountCode(), submitMessage.getSource());
            }
            return true;
        }
        return false;
    }
}
