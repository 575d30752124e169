package com.connection.connect;

import app.logging.Logger;

/**
 * Consumer of what one session of a connection receives: messages, notifications and the
 * session token.
 */
public abstract class ConnectionHandler {

    public final String sessionId;
    public final Connection connection;
    public final Logger log;

    public ConnectionHandler(String sessionId, Connection connection, Logger log) {
        this.sessionId = sessionId;
        this.connection = connection;
        this.log = log;
    }

    /** A received message; application messages go on to onMessage(ConnectionMessage). */
    public void onMessage(Message message) {
        if (message instanceof ConnectionMessage) {
            onMessage((ConnectionMessage) message);
        } else {
            log.log("ConnectionHandler[" + sessionId + "]: unhandled message " + message);
        }
    }

    /** An application message; its text is passed on as a notification. */
    public void onMessage(ConnectionMessage message) {
        onNotification(message.getText());
    }

    public void onNotification(String text) {
        log.log("ConnectionHandler[" + sessionId + "]: " + text);
    }

    /** The server assigned the session token; it becomes the connection's session id. */
    public void onToken(String token) {
        if (connection != null) {
            connection.setSessionId(token);
        }
    }
}
