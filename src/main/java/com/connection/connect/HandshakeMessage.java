package com.connection.connect;

/**
 * Marks a message of the NS handshake: it is written in plain text before the secure session
 * exists, so it is neither a secure-connect message nor a wrapped request.
 */
public interface HandshakeMessage extends Message {
}
