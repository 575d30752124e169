package app.heartbeat;

import atws.shared.app.SocketConnectionWrapper;

import com.connection.connect.BaseConnectLogic;

import control.Control;

/**
 * Connect logic of the app: registers the socket transport when the platform starts and, when
 * network coverage comes back, reconnects the trading session if it was lost. The stored
 * settings come from the subclass (ConnectionLogic).
 */
public abstract class HeartbeatBase extends BaseConnectLogic {

    public HeartbeatBase(boolean secure, boolean networkCoverage) {
        super(secure, networkCoverage);
    }

    /** True when secure login is off for this install, so the NS handshake is never used. */
    public boolean isSecureConnectDisabled() {
        return !secure;
    }

    @Override
    public void init() {
        SocketConnectionWrapper.register();
        super.init();
    }

    @Override
    public void onCoverageRestored() {
        Control control = Control.getInstance();
        if (control.isLoggedIn() && !control.isConnectedFlag()) {
            control.reconnect();
        }
    }
}
