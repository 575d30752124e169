package control;

import app.callbacks.DataCallback;

import orders.OrderRequest;
import orders.OrderRulesParams;

/**
 * The requests of the session for screens that hand over their own reply command.
 */
public final class ControlFacade {

    private static final ControlFacade INSTANCE = new ControlFacade();

    private ControlFacade() {
    }

    public static ControlFacade instance() {
        return INSTANCE;
    }

    /** The order rules of a contract and side ("c"); the reply goes to the callback. */
    public String requestOrderRules(OrderRulesParams params, DataCallback callback) {
        return Control.getInstance().sendMessage(OrderRequest.fromRequestData(params), callback);
    }
}
