package com.connection.auth2;

import app.logging.EncryptedPayload;
import app.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * XYZ message of the security-code authentication (method 5, id 771). From protocol version 15
 * it carries the token subtype (subtype number and suffix); below it the field is null. The
 * server's result CHALLENGE carries the challenge as its text: the challenge screen gets it
 * (onChallenge), and the response typed there goes back as a request with the response as text.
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
    public void process(final AuthenticationProtocol protocol, final AuthenticationProtocol.AuthenticationCallback callback) {
        if (getMessageType() != TYPE_RESULT || !"CHALLENGE".equals(result)) {
            super.process(protocol, callback);
            return;
        }
        final String challenge = text;
        callback.onChallenge(new PlatinumProcessor(protocol.getPermissions(), protocol.buildIdentifier()) {
            @Override
            public String getPlatinumToken() {
                return challenge;
            }

            @Override
            public String getPlatinumUser() {
                return protocol.userId;
            }

            @Override
            public int getPlatinumLevel() {
                return protocol.getSubType();
            }

            @Override
            public void handleMessage(String response) {
                AuthorizationCallback answer = new AuthorizationCallback(TYPE_REQUEST, protocol.describeSubType(), logger);
                answer.setText(response);
                callback.onMessage(answer);
            }

            @Override
            public EncryptedPayload perform() {
                return queueResult(protocol, callback, logger);
            }
        });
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
