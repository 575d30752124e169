package com.connection.auth2;

import app.logging.Logger;

/**
 * XYZ message (id 776, type 6) telling the server that the permanent SHA-1 token was derived from the session token.
 */
public class BalanceCallback extends XyzMessage {

    public static final int MESSAGE_ID = 776;

    public BalanceCallback(int messageType, Logger logger) {
        super(messageType, logger);
    }

    /** A message of this id as parsed from received bytes. */
    public BalanceCallback(Logger logger) {
        super(logger);
    }

    @Override
    public int getMessageId() {
        return MESSAGE_ID;
    }
}
