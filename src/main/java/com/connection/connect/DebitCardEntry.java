package com.connection.connect;

/**
 * Listener of a Connection: told when the transport is up, when the connection ends and of
 * status texts while connecting.
 */
public interface DebitCardEntry {

    /** The socket is connected; secure tells whether the NS secure handshake follows. */
    void onConnect(long connectionId, boolean secure);

    /** The connection ended for the given reason. */
    void onDisconnect(AccountRelatedDataListener reason, Connection connection);

    void onStatus(String status);

    /** True while a logout is being sent, so errors of the closing connection are expected. */
    boolean isLoggingOut();
}
