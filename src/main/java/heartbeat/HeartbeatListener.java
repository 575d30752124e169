package heartbeat;

/**
 * Called on each dispatch of the connection (Control.addDispatchCallback takes it as a Runnable).
 */
public interface HeartbeatListener extends Runnable {

    void onDispatch();

    @Override
    default void run() {
        onDispatch();
    }
}
