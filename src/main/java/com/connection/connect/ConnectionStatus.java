package com.connection.connect;

/**
 * State of the main trading connection, kept up to date by its controller.
 */
public enum ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    LOGGED_IN;

    public static volatile ConnectionStatus current = DISCONNECTED;

    public static void set(ConnectionStatus status) {
        current = status;
    }

    public static ConnectionStatus get() {
        return current;
    }

    public static boolean isDisconnected() {
        return current == DISCONNECTED;
    }
}
