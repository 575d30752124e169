/*
 * Tracks the connection lifecycle as a small state machine over five shared state objects
 * (DISCONNECTED, CONNECTED, SECURE_CONNECTED, LOGGEDIN, LOGGEDOUT) and runs the new state's
 * handler against the ConnectionHost after each event. Connection-layer events arrive through the
 * ConnectionListener methods, and login events through onLoggedIn and onLoggedOut. Each event
 * picks the next state under stateLock and then calls notifyTransition outside the lock. An event
 * that is not allowed from the current state is logged with the last and current thread names,
 * leaves the state unchanged, and still reruns the current state's handler. The other listener
 * calls are forwarded to the host, Control or AppFacade.
 */
package atws.shared.app;

import app.logging.LogEntry;
import app.logging.StringUtils;
import app.nav.AppFacade;
import app.nav.ConnectionHost;

import atws.shared.auth.ADsaManager;

import com.connection.connect.Connection;
import com.connection.connect.ConnectionListener;
import com.connection.connect.DisconnectCallback;
import com.connection.connect.Dispatcher;

import control.Control;
import control.ErrorReason;

import utils.CommonUtils2;
import utils.StringConcat;

/**
 * Provides explicit connection state transitions and delivers events to host
 */
public class ConnectionStateManager implements ConnectionListener {

    /**
     * Host that every state handler acts on; all transition effects go to it.
     */
    public final ConnectionHost callback;

    /**
     * Guards state and lastThread together. Handlers run after it is released, so a handler does
     * not hold it, and the handlers of two near-simultaneous transitions may run in either order.
     */
    public final Object stateLock = new Object();
    /**
     * Starts as DISCONNECTED, the only state from which onConnected changes the state.
     */
    public ConnectionState state = disconnectedState;
    /**
     * Name of the thread that made the last transition attempt, valid or not; it is used only in
     * the invalid-transition log lines.
     */
    public String lastThread = "";

    public ConnectionStateManager(ConnectionHost callback) {
        this.callback = callback;
    }

    @Override
    public void reconnect() {
        callback.reconnect();
    }

    @Override
    public void onRedirect(String host) {
        Control.getInstance().onRedirect(host);
    }

    @Override
    public boolean isConnectivityCheckEnabled() {
        return AppFacade.isConnectivityChecked();
    }

    /**
     * Each state is a stateless singleton whose handle performs the effects of entering it. The
     * data it receives depends on the event: the isIbg boolean, the DisconnectCallback, or null.
     */
    public interface ConnectionState {
        void handle(ConnectionHost callback, Object data);

        String getName5();
    }

    public static final ConnectionState connectedState = new ConnectionState() {
        @Override
        public void handle(ConnectionHost callback, Object data) {
            // Only Boolean.TRUE, which onConnected passes when isIbg is true, goes to
            // Control.handleConnected; false or any other value clears the host session.
            if (StringUtils.areEqual(data, Boolean.TRUE)) {
                Control.getInstance().handleConnected();
            } else {
                callback.clearSession();
            }
        }

        @Override
        public String getName5() {
            return "CONNECTED";
        }
    };

    public static final ConnectionState secureConnectedState = new ConnectionState() {
        @Override
        public void handle(ConnectionHost callback, Object data) {
            callback.clearSession();
        }

        @Override
        public String getName5() {
            return "SECURE_CONNECTED";
        }
    };

    public static final ConnectionState disconnectedState = new ConnectionState() {
        @Override
        public void handle(ConnectionHost callback, Object data) {
            // The cast accepts null. Null arrives when onDisconnected withheld the callback for a
            // background disconnect, or when another event was rejected while already
            // DISCONNECTED, for example onLoggedIn.
            callback.addConnectionListener((DisconnectCallback)data);
        }

        @Override
        public String getName5() {
            return "DISCONNECTED";
        }
    };

    public static final ConnectionState loggedInState = new ConnectionState() {
        @Override
        public void handle(ConnectionHost callback, Object data) {
            callback.resetConnection();
        }

        @Override
        public String getName5() {
            return "LOGGEDIN";
        }
    };

    public static final ConnectionState loggedOutState = new ConnectionState() {
        @Override
        public void handle(ConnectionHost callback, Object data) {
            callback.startLogin();
        }

        @Override
        public String getName5() {
            return "LOGGEDOUT";
        }
    };

    /**
     * Null payload for events that carry no data; every handler that can receive it must accept
     * null.
     */
    public static final Object emptyData = null;

    @Override
    public void onDisconnected(DisconnectCallback disconnectCallback, Connection connection) {
        ConnectionState currentState;
        ConnectionState newState;
        synchronized (stateLock) {
            currentState = state;
            // All five built-in states lead to DISCONNECTED, so the error branch is reached only
            // when state holds some other ConnectionState object.
            if (isConnectedOrSecure(currentState)
                    || currentState == loggedInState
                    || currentState == loggedOutState
                    || currentState == disconnectedState) {
                newState = disconnectedState;
            } else {
                CommonUtils2.logError(StringConcat.concat("Invalid state on onDisconnected: ", state.getName5(), ". last=", lastThread, " curr=", Thread.currentThread().getName()));
                newState = currentState;
            }
            state = newState;
            lastThread = Thread.currentThread().getName();
        }
        // The callback is notified directly only when the state stayed the same and was not
        // DISCONNECTED, which after the check above means the error branch ran; otherwise it
        // travels to the handler as data.
        if (currentState == newState && currentState != disconnectedState && disconnectCallback != null) {
            disconnectCallback.notifyDisconnect(false);
        }

        CommonUtils2.logWithFlag("ConnectionStatusListener.onDisconnected() oldState=" + currentState.getName5() + "; newState=" + newState.getName5(), true);
        // For a disconnect while the app was in the background, a started dispatcher fails the
        // pending login with CONNECTION_LOST. The callback is then withheld, so the DISCONNECTED
        // handler receives null.
        boolean isDisconnectedInBackground = ADsaManager.isDisconnectedInBackground();
        CommonUtils2.logWithFlag(" wasDisconnected InBackground=" + isDisconnectedInBackground, true);
        if (isDisconnectedInBackground) {
            Dispatcher dispatcher = connection.getDispatcherIfStarted();
            if (dispatcher != null) {
                CommonUtils2.logWithFlag("  dispatcher failLogin ErrorReason.CONNECTION_LOST", true);
                dispatcher.failLogin(ErrorReason.CONNECTION_LOST);
                disconnectCallback = null;
            }
        }

        notifyTransition(currentState, newState, disconnectCallback);
    }

    @Override
    public void onSecureConnected() {
        ConnectionState currentState;
        ConnectionState newState;
        synchronized (stateLock) {
            currentState = state;
            // Only CONNECTED can become SECURE_CONNECTED; from any other state, the state is kept
            // and its handler reruns with null data.
            if (currentState == connectedState) {
                newState = secureConnectedState;
            } else {
                CommonUtils2.logError(StringConcat.concat("Invalid state on onConnected: ", currentState.getName5(), ". last=", lastThread, " curr=", Thread.currentThread().getName()));
                newState = currentState;
            }
            state = newState;
            lastThread = Thread.currentThread().getName();
        }
        notifyTransition(currentState, newState, emptyData);
    }

    @Override
    public void onConnected(long connectionTime, boolean isIbg) {
        ConnectionState currentState;
        ConnectionState newState;
        synchronized (stateLock) {
            currentState = state;
            // Example: onConnected while LOGGEDIN logs an error, keeps LOGGEDIN and reruns its
            // handler, so the host's resetConnection is called again.
            if (currentState == disconnectedState) {
                newState = connectedState;
            } else {
                CommonUtils2.logError(StringConcat.concat("Invalid state on onConnected: ", currentState.getName5(), ". last=", lastThread, " curr=", Thread.currentThread().getName()));
                newState = currentState;
            }
            state = newState;
            lastThread = Thread.currentThread().getName();
        }
        // isIbg is autoboxed, so the CONNECTED handler sees Boolean.TRUE or Boolean.FALSE.
        notifyTransition(currentState, newState, isIbg);
    }

    @Override
    public void onServerMessage(String text) {
    }

    @Override
    public void onMobileAuth(LogEntry message) {
        Control.getInstance().sendMobileAuth(message);
    }

    /**
     * Compares by identity, which works because the states are the shared singletons above.
     */
    public final boolean isConnectedOrSecure(ConnectionState currentState) {
        return currentState == connectedState || currentState == secureConnectedState;
    }

    public void onLoggedIn() {
        ConnectionState currentState;
        ConnectionState newState;
        synchronized (stateLock) {
            currentState = state;
            // LOGGEDIN is reachable from CONNECTED, SECURE_CONNECTED or LOGGEDOUT, but not from
            // DISCONNECTED or LOGGEDIN itself; a repeated onLoggedIn therefore logs an error and
            // calls resetConnection again.
            if (isConnectedOrSecure(currentState) || currentState == loggedOutState) {
                newState = loggedInState;
            } else {
                CommonUtils2.logError(StringConcat.concat("Invalid state on onLoggedIn: ", state.getName5(), ". last=", lastThread, " curr=", Thread.currentThread().getName()));
                newState = currentState;
            }
            state = newState;
            lastThread = Thread.currentThread().getName();
        }
        notifyTransition(currentState, newState, emptyData);
    }

    public void onLoggedOut() {
        ConnectionState currentState;
        ConnectionState newState;
        synchronized (stateLock) {
            currentState = state;
            // LOGGEDOUT is reachable from CONNECTED, SECURE_CONNECTED or LOGGEDIN; entering it
            // makes the host start login.
            if (isConnectedOrSecure(currentState) || currentState == loggedInState) {
                newState = loggedOutState;
            } else {
                CommonUtils2.logError(StringConcat.concat("Invalid state on onLoggedOut: ", state.getName5(), ". last=", lastThread, " curr=", Thread.currentThread().getName()));
                newState = currentState;
            }
            state = newState;
            lastThread = Thread.currentThread().getName();
        }
        notifyTransition(currentState, newState, emptyData);
    }

    /**
     * Logs the pair of state names when logging is on, then runs the new state's handler even when
     * the old and new states are the same object.
     */
    public final void notifyTransition(ConnectionState oldState, ConnectionState newState, Object data) {
        if (CommonUtils2.isLogEnabled()) {
            CommonUtils2.logDebug(StringConcat.concat3(oldState.getName5(), "->", newState.getName5()));
        }
        newState.handle(callback, data);
    }
}
