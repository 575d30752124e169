package com.connection.auth2;

import app.logging.Logger;

/**
 * XYZ message of authentication method 3 (id 770).
 */
public class ColorScheme extends XyzMessage {

    public static final int MESSAGE_ID = 770;

    public ColorScheme(int messageType, Logger logger) {
        super(messageType, logger);
    }

    /** A message of this id as parsed from received bytes. */
    public ColorScheme(Logger logger) {
        super(logger);
    }

    @Override
    public int getMessageId() {
        return MESSAGE_ID;
    }
}
