package com.connection.auth2;

import app.logging.Logger;

/**
 * XYZ message of authentication method 6 (id 775).
 */
public class AccountRelatedDataSubscription extends XyzMessage {

    public static final int MESSAGE_ID = 775;

    public AccountRelatedDataSubscription(int messageType, Logger logger) {
        super(messageType, logger);
    }

    /** A message of this id as parsed from received bytes. */
    public AccountRelatedDataSubscription(Logger logger) {
        super(logger);
    }

    @Override
    public int getMessageId() {
        return MESSAGE_ID;
    }
}
