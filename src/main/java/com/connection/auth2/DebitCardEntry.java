package com.connection.auth2;

import app.logging.Logger;

/**
 * XYZ message of the token authentication (id 772): sent once the stored token was converted into the session key (stage set). It only reports progress.
 */
public class DebitCardEntry extends XyzMessage {

    public static final int MESSAGE_ID = 772;

    public DebitCardEntry(int messageType, Logger logger) {
        super(messageType, logger);
    }

    /** A message of this id as parsed from received bytes. */
    public DebitCardEntry(Logger logger) {
        super(logger);
    }

    @Override
    public int getMessageId() {
        return MESSAGE_ID;
    }
}
