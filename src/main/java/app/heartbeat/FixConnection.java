package app.heartbeat;

import app.logging.LogBridge;
import app.logging.Logger;

import com.connection.connect.AccountRelatedDataSubscription;
import com.connection.connect.AuthTimeoutMonitor;
import com.connection.connect.AuthorizationCallback;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionInfo;
import com.connection.connect.ConnectionSession;
import com.connection.connect.ConnectionStatus;
import com.connection.connect.DispatcherThread;
import com.connection.connect.Message;
import com.connection.connect.OutgoingMessage;
import com.connection.connect.TradePageCounterAdapter;

import fix.session.KeyExchangeRequest;

import java.util.Collections;

/**
 * The trading connection: a socket (ConnectionWrapperBase) to the farm's address, read by a
 * StreamReader into the queue of a FixDispatcher, written by a sender thread.
 *
 * <p>Order on connect: socket open, reader and dispatcher started; with a secure info the NS key
 * exchange (532) is sent first and the listener is told when the session is up, otherwise the
 * listener sends the login at once. The connection thread then waits until the login finished
 * (setAuthFinished) or the server's authentication time ran out, and reconnects by the attempt
 * policy in the latter case.
 */
public class FixConnection extends Connection {

    public static final int DEFAULT_AUTH_TIMEOUT_MS = 60000;
    public static final long BASE_RECONNECT_DELAY_MS = 2000;
    public static final long MAX_RECONNECT_DELAY_MS = 30000;
    public static final int MAX_ATTEMPTS = 5;

    public volatile boolean authFinished;
    public volatile AuthorizationCallback session;
    public final Session sessionHandle = new Session();

    public FixConnection(ConnectionInfo config, Connection prevConnection, Logger log) {
        super(config, prevConnection, log);
    }

    public FixConnection(ConnectionInfo config, Connection prevConnection) {
        this(config, prevConnection, LogBridge.getLogger());
    }

    /** The dispatcher that routes this connection's messages. */
    public FixDispatcher getFixDispatcher() {
        return (FixDispatcher) dispatcher;
    }

    /** The transport (socket) of the current attempt, null while not connected. */
    public ConnectionSession getTransport() {
        return getWrapper();
    }

    public ConnectionSession currentSession() {
        return getWrapper();
    }

    /** Handle that closes or resets the current transport. */
    public Session getSession() {
        return sessionHandle;
    }

    /** The monitor of the server's authentication time. */
    public AuthTimeoutMonitor getSessionTimer() {
        return getAuthMonitor();
    }

    /** Marks the login finished; the connection thread stops waiting and stays connected. */
    public void setAuthFinished(boolean finished) {
        this.authFinished = finished;
        if (finished) {
            getAuthMonitor().deactivate();
            ConnectionStatus.set(ConnectionStatus.LOGGED_IN);
        }
    }

    @Override
    public boolean isAuthFinished() {
        return authFinished;
    }

    @Override
    public String getDescription() {
        return "FixConnection[" + getId() + "] " + getConfig();
    }

    @Override
    public String getName() {
        return "main";
    }

    @Override
    public AuthorizationCallback createSession() {
        AuthorizationCallback s = new AuthorizationCallback(Collections.singletonList(getConfig()),
                DEFAULT_AUTH_TIMEOUT_MS, BASE_RECONNECT_DELAY_MS, MAX_RECONNECT_DELAY_MS, MAX_ATTEMPTS);
        session = s;
        return s;
    }

    @Override
    public AuthTimeoutMonitor createAuthMonitor() {
        return new AuthTimeoutMonitor(log) {
            @Override
            public AuthorizationCallback getSettings() {
                AuthorizationCallback s = session;
                return s != null ? s : createSession();
            }

            @Override
            public void onTimeout() {
                log.warn("authentication not finished in time: " + getDescription());
                disconnect(newAuthFinishTimeoutError());
            }
        };
    }

    @Override
    public ConnectionSession createWrapper() {
        return ConnectionWrapperBase.create(getConfig());
    }

    @Override
    public TradePageCounterAdapter createSender() {
        return new TradePageCounterAdapter(this);
    }

    @Override
    public boolean shouldReconnect() {
        AuthorizationCallback s = session;
        return !isDestroyedFlag() && (s == null || s.hasAttemptsLeft());
    }

    @Override
    public DispatcherThread createDispatcherThread(long connectionId, long threadSequence, AccountRelatedDataSubscription target, ConnectionInfo config) {
        FixDispatcher d = new FixDispatcher("FD-" + connectionId + "-" + threadSequence, target, config);
        d.setConnection(this);
        return d;
    }

    @Override
    public boolean isFlushPending() {
        TradePageCounterAdapter s = sender;
        return s != null && s.isFlushPending();
    }

    @Override
    public void onConnecting(AuthorizationCallback attempt) {
        ConnectionStatus.set(ConnectionStatus.CONNECTING);
        notifyListener("connecting to " + getConfig() + " (attempt " + attempt.getAttemptCount() + ")");
    }

    @Override
    public void onReconnectDelay(int attempt, AuthorizationCallback attemptPolicy, long sleepMs) {
        notifyListener("reconnect attempt " + attempt + " in " + sleepMs + " ms");
    }

    @Override
    public void writeMessage(Message msg) {
        if (log.isDebugEnabled()) {
            String text = msg instanceof OutgoingMessage && ((OutgoingMessage) msg).isSensitive()
                    ? ((OutgoingMessage) msg).textFor(String.valueOf(msg))
                    : String.valueOf(msg);
            log.debug("queue " + text);
        }
    }

    @Override
    public void onConnected(ConnectionSession transport) {
        ConnectionStatus.set(ConnectionStatus.CONNECTED);
        startDispatcher();
        if (getConfig().isSecure()) {
            dispatcher.secureConnectPending.set(true);
            sendMessage(new KeyExchangeRequest(dispatcher.getSecureSession().getCipherContext()));
        }
    }

    @Override
    public void disconnectWithFlag(com.connection.connect.AccountRelatedDataListener cancelMessage, boolean keepReconcil) {
        authFinished = false;
        ConnectionStatus.set(ConnectionStatus.DISCONNECTED);
        super.disconnectWithFlag(cancelMessage, keepReconcil);
    }

    /**
     * Closes or resets the transport of the current attempt without throwing.
     */
    public class Session {
        public void close() {
            ConnectionSession w = getWrapper();
            if (w != null) {
                w.reset();
            }
        }

        public void reset() {
            close();
        }
    }
}
