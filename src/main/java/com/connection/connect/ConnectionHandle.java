package com.connection.connect;

/**
 * Identifies the connection (account session) a token request or selection belongs to.
 */
public interface ConnectionHandle {
}
