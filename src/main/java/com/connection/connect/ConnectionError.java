package com.connection.connect;

/**
 * A fatal error of a connection (the push connection reports these to its owner).
 */
public class ConnectionError extends AccountRelatedDataListener {

    public ConnectionError(ConnectionInfo config, String text) {
        super(config, config != null ? config.getTag() : null, text, CODE_ERROR, true, true);
    }

    public static ConnectionError create(ConnectionInfo config, String text) {
        return new ConnectionError(config, text);
    }
}
