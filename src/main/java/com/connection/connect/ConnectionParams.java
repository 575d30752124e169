package com.connection.connect;

/**
 * How a connection is to be made (see ConnectMode).
 */
public interface ConnectionParams {
}
