package com.connection.connect;

/**
 * Reasons to open the trading connection: RELOGIN logs in again with the stored credentials
 * after the old session was dropped (e.g. after a certificate was accepted).
 */
public enum ConnectMode implements ConnectionParams {
    RELOGIN
}
