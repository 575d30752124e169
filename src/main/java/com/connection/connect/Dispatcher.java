package com.connection.connect;

import app.logging.LogEntry;

/**
 * The dispatcher of a connection as the connection state code sees it.
 */
public interface Dispatcher {

    /** Ends the login in progress with the given reason. */
    void failLogin(LogEntry reason);
}
