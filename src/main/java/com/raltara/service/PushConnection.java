/*
 * Connection handler for the push service: it passes the session id and callback to the library
 * base class along with the shared app logger, and ignores incoming messages and tokens.
 */
package com.raltara.service;

import app.logging.LogBridge;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionHandler;
import com.connection.connect.Message;

public class PushConnection extends ConnectionHandler {

    public PushConnection(String sid, Connection callback) {
        super(sid, callback, LogBridge.getLogger());
    }

    @Override
    public void onMessage(Message message) {
    }

    @Override
    public void onToken(String token) {
    }
}
