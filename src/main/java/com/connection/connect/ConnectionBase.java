package com.connection.connect;

/**
 * Has no members, so subclasses inherit nothing from it.
 */
public abstract class ConnectionBase {
}
