package com.connection.auth2;

import app.logging.Logger;

/**
 * XYZ message of the token authentication (id 772): sent once the stored token was converted into
 * the session key (stage set). Its text is the label of the converted token (TokenHashing), which
 * the server checks against the token it derived for the device.
 */
public class DebitCardEntry extends XyzMessage {

    public static final int MESSAGE_ID = 772;

    public DebitCardEntry(int messageType, XYZSessionToken token, Logger logger) {
        super(messageType, logger);
        setText(token != null ? TokenHashing.createLabel(token.getEncodedBytes()) : null);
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
