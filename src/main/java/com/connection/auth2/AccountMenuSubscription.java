package com.connection.auth2;

import app.logging.Logger;

/**
 * XYZ message of the password phase of the authentication (id 773).
 */
public class AccountMenuSubscription extends XyzMessage {

    public static final int MESSAGE_ID = 773;

    public AccountMenuSubscription(int messageType, Logger logger) {
        super(messageType, logger);
    }

    /** A message of this id as parsed from received bytes. */
    public AccountMenuSubscription(Logger logger) {
        super(logger);
    }

    @Override
    public int getMessageId() {
        return MESSAGE_ID;
    }
}
