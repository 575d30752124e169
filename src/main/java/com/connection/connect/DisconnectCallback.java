package com.connection.connect;

/**
 * A connection listener that is also told, once, that the disconnect it waited for has
 * happened; reconnect tells whether a new connection follows.
 */
public interface DisconnectCallback extends ConnectionListener {

    void notifyDisconnect(boolean reconnect);
}
