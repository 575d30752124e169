package com.connection.auth2;

import app.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * XYZ message of the security-code authentication (method 5, id 771). From protocol version 15
 * it carries the token subtype (subtype number and suffix); below it the field is null.
 */
public class AuthorizationCallback extends XyzMessage {

    public static final int MESSAGE_ID = 771;

    public String tokenSubType;

    public AuthorizationCallback(int messageType, String tokenSubType, Logger logger) {
        super(messageType, logger);
        this.tokenSubType = tokenSubType;
    }

    public AuthorizationCallback(Logger logger) {
        super(logger);
    }

    public String getTokenSubType() {
        return tokenSubType;
    }

    @Override
    public int getMessageId() {
        return MESSAGE_ID;
    }

    @Override
    public void writeFields(ByteArrayOutputStream bos) throws IOException {
        writeString(bos, tokenSubType);
    }

    @Override
    public void readFields(ByteArrayInputStream bais) throws IOException {
        tokenSubType = readString(bais);
    }
}
