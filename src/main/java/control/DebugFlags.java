package control;

import orders.OrderMessage2;
import orders.RawOrdersListener;

import utils.SimulationFlag;

/**
 * Debug switches of the session (the debug menu turns them on): simulated screener results and a
 * simulated reject of order cancels. Off unless switched on.
 */
public final class DebugFlags {

    public static final SimulationFlag SIMULATE_SCREENER_SUCCESS = new SimulationFlag.OffSimulationFlag("Simulate screener success");
    public static final SimulationFlag SIMULATE_SCREENER_FAILURE = new SimulationFlag.OffSimulationFlag("Simulate screener failure");
    public static final SimulationFlag SIMULATE_CANCEL_REJECT = new SimulationFlag.OffSimulationFlag("Simulate order cancel reject");

    private static final DebugFlags INSTANCE = new DebugFlags();

    private DebugFlags() {
    }

    public static DebugFlags getInstance() {
        return INSTANCE;
    }

    /** Sends the cancel ("s"); with the reject simulation on, the listener hears a reject instead. */
    public String cancelOrder(OrderMessage2 cancel, RawOrdersListener listener) {
        if (SIMULATE_CANCEL_REJECT.isEnabled(false)) {
            listener.onError("simulated cancel reject");
            return null;
        }
        return Control.getInstance().cancelOrder(cancel, listener);
    }
}
