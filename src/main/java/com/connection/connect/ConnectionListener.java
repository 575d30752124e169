package com.connection.connect;

import app.logging.LogEntry;

import control.ErrorReason;

/**
 * Application-level listener of the trading connection: state changes of the connection, server
 * redirects, secure-session results and connect errors.
 */
public interface ConnectionListener {

    void reconnect();

    void onRedirect(String host);

    boolean isConnectivityCheckEnabled();

    void onDisconnected(DisconnectCallback callback, Connection connection);

    void onSecureConnected();

    /** The socket is up; connectionTime is the connection id, isIbg true for a gateway session. */
    void onConnected(long connectionTime, boolean isIbg);

    void onServerMessage(String text);

    void onMobileAuth(LogEntry message);

    /** The NS secure session is established. */
    default void onSecureConnect() {
        onSecureConnected();
    }

    /** Connecting failed for the reason (secure session or certificate); shown as server text. */
    default void onConnectError(ErrorReason reason) {
        onServerMessage(reason.getMessage());
    }
}
