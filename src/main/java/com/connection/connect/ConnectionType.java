package com.connection.connect;

/**
 * The connections of the app: MAIN is the trading session.
 */
public enum ConnectionType {
    MAIN
}
