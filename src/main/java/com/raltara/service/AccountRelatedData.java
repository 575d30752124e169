/*
 * Holds one push-farm connection for PushService. connect creates a PushSocket, an inner
 * Connection subclass, and registers this object as its listener, so socket and dispatcher events
 * come back through the DebitCardEntry callbacks and the on* methods. Every status change goes
 * through updateStatus, which logs it and forwards it to the service. The closing flag ties the
 * two classes together: disconnect sets it, and the socket's shouldReconnect and isLoggingOut read
 * it, so a deliberate close is not followed by a reconnect. logonAccepted and authenticated are
 * set by server events and cleared on each disconnect.
 */
package com.raltara.service;

import app.heartbeat.ConnectionWrapperBase;
import app.logging.LogBridge;

import com.connection.connect.AccountRelatedDataListener;
import com.connection.connect.AccountRelatedDataSubscription;
import com.connection.connect.AuthTimeoutMonitor;
import com.connection.connect.AuthorizationCallback;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionError;
import com.connection.connect.ConnectionInfo;
import com.connection.connect.ConnectionSession;
import com.connection.connect.DebitCardEntry;
import com.connection.connect.DispatcherThread;
import com.connection.connect.Message;
import com.connection.connect.TradePageCounterAdapter;

import fix.session.KeyExchangeRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One session of the push socket: the same Connection machinery as the trading connection, to
 * the push farm, with a PushDispatcher. After the NS secure session is up the dispatcher sends
 * the logon (35=A); the server's "A" accepts it, push data ("U", 6040=245) is acknowledged and
 * handed to the service.
 */
public class AccountRelatedData implements DebitCardEntry {

    /**
     * These are the attempt-policy values handed to each AuthorizationCallback in createSession: a
     * 60 s logon timeout, a base reconnect delay of 5 s with a cap of 60 s, and 5 attempts.
     */
    public static final int AUTH_TIMEOUT_MS = 60000;
    public static final long BASE_RECONNECT_DELAY_MS = 5000;
    public static final long MAX_RECONNECT_DELAY_MS = 60000;
    public static final int MAX_ATTEMPTS = 5;

    public final PushService service;
    public final ConnectParams connectParams;
    public final ConnectionInfo info;
    /**
     * This is volatile because callbacks arrive on connection threads. Methods copy it into a
     * local first, so the null check and the call see the same socket.
     */
    public volatile PushSocket connection;
    public volatile boolean logonAccepted;
    public volatile boolean authenticated;
    public volatile boolean closing;
    public volatile String status;

    public AccountRelatedData(PushService service, ConnectParams connectParams, ConnectionInfo info) {
        this.service = service;
        this.connectParams = connectParams;
        this.info = info;
    }

    /** Opens the push socket. */
    public void connect() {
        // Cleared so that an object closed earlier can connect again; otherwise shouldReconnect
        // would keep refusing.
        closing = false;
        // The previous socket is passed to the new one, and the field is set before the listener
        // is attached, so events from the new socket already find it in place.
        PushSocket socket = new PushSocket(info, connection);
        connection = socket;
        updateStatus("connecting to " + info);
        socket.attachListener(this);
    }

    /** Ends the session for good. */
    public void disconnect(String reason) {
        // Set before the socket is closed, so shouldReconnect already returns false when the drop
        // is handled. With no socket, only the flag changes.
        closing = true;
        PushSocket socket = connection;
        if (socket != null) {
            socket.disconnect(AccountRelatedDataListener.create(info, reason, AccountRelatedDataListener.CODE_LOGOUT, socket.getDescription()));
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public ConnectParams getConnectParams() {
        return connectParams;
    }

    public boolean isLogonAccepted() {
        return logonAccepted;
    }

    public String getStatus() {
        return status;
    }

    public void updateStatus(String text) {
        status = text;
        // String.valueOf turns a null text into the string "null" for the log.
        PushJobSchedulerService.logMessage(String.valueOf(text), true, "AccountRelatedData.");
        service.onStatus(text);
    }

    /** The NS secure session is up; the dispatcher sends the logon now. */
    public void onSecureConnected() {
        updateStatus("secure session established");
    }

    /** The server accepted the logon: the session stays connected. */
    public void onLogonAccepted() {
        logonAccepted = true;
        PushSocket socket = connection;
        if (socket != null) {
            // Marking the logon finished deactivates the auth timeout monitor, so it cannot drop
            // the accepted session.
            socket.setAuthFinished(true);
        }
        updateStatus("logon accepted");
    }

    /** The token authentication of the session succeeded. */
    public void onAuthenticated() {
        authenticated = true;
        updateStatus("authenticated");
    }

    public void onAuthError(String error) {
        updateStatus("authentication error: " + error);
    }

    /** The server rejected the push token: no reconnect would help. */
    public void onAuthRejected() {
        updateStatus("authentication rejected");
        // disconnect sets closing, so, unlike a fatal connection error, this ends the session with
        // no reconnect attempts.
        disconnect("authentication rejected");
    }

    /** A fatal error drops the connection (the attempt policy may reconnect). */
    public void onConnectionError(ConnectionError error, boolean fatal) {
        updateStatus("error: " + error.text);
        PushSocket socket = connection;
        // Non-fatal errors only update the status. A fatal one drops the socket without setting
        // closing, so shouldReconnect leaves the retry to the attempt policy.
        if (fatal && socket != null) {
            socket.disconnect(error);
        }
    }

    public void onPushData(String data) {
        service.onPushData(data);
    }

    public List getRequestIds() {
        List ids = service.getDelegate().getRequestIds();
        // Never returns null: a missing list from the delegate becomes an empty one.
        return ids != null ? ids : new ArrayList();
    }

    public void saveRequestIds(List requestIds) {
        service.getDelegate().saveRequestIds(requestIds);
    }

    // ---- DebitCardEntry: events of the connection ----

    @Override
    public void onConnect(long connectionId, boolean secure) {
        updateStatus("connected" + (secure ? ", starting secure session" : ""));
        // Without the secure session, onConnected sends no key exchange, so a second status points
        // at the setting.
        if (!secure) {
            updateStatus("the push logon needs the secure session; check the secure-connect setting");
        }
    }

    @Override
    public void onDisconnect(AccountRelatedDataListener reason, Connection c) {
        // Both flags are cleared on every disconnect, so after a reconnect the logon must be
        // accepted and authenticated again.
        logonAccepted = false;
        authenticated = false;
        updateStatus("disconnected: " + (reason != null ? reason.text : null));
    }

    @Override
    public void onStatus(String text) {
        updateStatus(text);
    }

    @Override
    public boolean isLoggingOut() {
        return closing;
    }

    /**
     * The push socket: like the trading connection, without touching the trading connection's
     * status.
     */
    public class PushSocket extends Connection {
        public volatile boolean authFinished;
        public volatile AuthorizationCallback attempts;

        public PushSocket(ConnectionInfo config, Connection prevConnection) {
            super(config, prevConnection, LogBridge.getLogger());
        }

        public void setAuthFinished(boolean finished) {
            authFinished = finished;
            // Passing false does not reactivate the monitor.
            if (finished) {
                getAuthMonitor().deactivate();
            }
        }

        @Override
        public boolean isAuthFinished() {
            return authFinished;
        }

        @Override
        public String getDescription() {
            return "PushSocket[" + getId() + "] " + getConfig();
        }

        @Override
        public String getName() {
            return "push";
        }

        @Override
        public AuthorizationCallback createSession() {
            // Builds a fresh policy for each session with this class's limits and keeps it in
            // attempts for the monitor and shouldReconnect.
            AuthorizationCallback a = new AuthorizationCallback(Collections.singletonList(getConfig()),
                    AUTH_TIMEOUT_MS, BASE_RECONNECT_DELAY_MS, MAX_RECONNECT_DELAY_MS, MAX_ATTEMPTS);
            attempts = a;
            return a;
        }

        @Override
        public AuthTimeoutMonitor createAuthMonitor() {
            return new AuthTimeoutMonitor(log) {
                @Override
                public AuthorizationCallback getSettings() {
                    AuthorizationCallback a = attempts;
                    // If no policy exists yet, it creates one, which also stores it in attempts.
                    return a != null ? a : createSession();
                }

                @Override
                public void onTimeout() {
                    log.warn("push logon not accepted in time: " + getDescription());
                    // Fires when the logon is not marked finished in time. The resulting drop then
                    // follows the same reconnect rules as any other.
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
            AuthorizationCallback a = attempts;
            // Allows a reconnect only while not closing and not destroyed, and only if no policy
            // exists yet or the policy still has attempts left.
            return !closing && !isDestroyedFlag() && (a == null || a.hasAttemptsLeft());
        }

        @Override
        public DispatcherThread createDispatcherThread(long connectionId, long threadSequence, AccountRelatedDataSubscription target, ConnectionInfo config) {
            // Dispatcher threads get names such as PD-3-2 for connection 3 with thread sequence 2,
            // and report to this AccountRelatedData.
            PushDispatcher d = new PushDispatcher(AccountRelatedData.this, "PD-" + connectionId + "-" + threadSequence, target, config);
            d.setConnection(this);
            return d;
        }

        @Override
        public boolean isFlushPending() {
            TradePageCounterAdapter s = sender;
            // sender is copied to a local so that the null check and the call use the same object.
            return s != null && s.isFlushPending();
        }

        @Override
        public void onConnecting(AuthorizationCallback attempt) {
            notifyListener("connecting to " + getConfig() + " (attempt " + attempt.getAttemptCount() + ")");
        }

        @Override
        public void onReconnectDelay(int attempt, AuthorizationCallback attemptPolicy, long sleepMs) {
            notifyListener("reconnect attempt " + attempt + " in " + sleepMs + " ms");
        }

        @Override
        public void writeMessage(Message msg) {
            if (log.isDebugEnabled()) {
                log.debug("push queue " + msg.getClass().getSimpleName());
            }
        }

        @Override
        public void onConnected(ConnectionSession transport) {
            // The dispatcher is started first because the key exchange reads its secure session's
            // cipher context.
            startDispatcher();
            if (getConfig().isSecure()) {
                // The pending flag is set before the request is sent, so it is already set when a
                // reply can arrive. Non-secure configs skip the key exchange.
                dispatcher.secureConnectPending.set(true);
                sendMessage(new KeyExchangeRequest(dispatcher.getSecureSession().getCipherContext()));
            }
        }
    }
}
