package com.connection.connect;

/**
 * Command routers (gateways) a session can go through: MAIN is the trading session's.
 */
public enum RouterType {
    MAIN
}
