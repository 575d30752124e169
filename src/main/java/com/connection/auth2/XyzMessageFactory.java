/*
 * Turns received XYZ message bytes into message objects: parse checks that the header integers are
 * present, reads the message id, lets create pick the class for that id, and then has the new
 * message decode the whole byte array itself.
 */
package com.connection.auth2;

import app.logging.Logger;

/**
 * Parses received XYZ messages: the message id (second integer of the message) selects the
 * class, which then decodes the bytes.
 */
public class XyzMessageFactory {

    public final Logger logger;

    public XyzMessageFactory(Logger logger) {
        this.logger = logger;
    }

    public XyzMessage parse(byte[] data) {
        // Sixteen bytes hold the four header integers (version, id, constant, type), so shorter
        // input is rejected before any read.
        if (data == null || data.length < 16) {
            throw new IllegalArgumentException("XYZ message too short: " + (data == null ? "null" : data.length));
        }
        // The id is the second integer: for example, bytes 4 to 7 reading 00 00 03 06 give 774.
        XyzMessage message = create(ByteDecoder.toInt(data, 4));
        message.decode(data);
        return message;
    }

    /**
     * A known id yields an empty message of its class. An unknown id throws rather than returning
     * null.
     */
    public XyzMessage create(int messageId) {
        switch (messageId) {
            case ColorScheme.MESSAGE_ID:
                return new ColorScheme(logger);
            case AuthorizationCallback.MESSAGE_ID:
                return new AuthorizationCallback(logger);
            case DebitCardEntry.MESSAGE_ID:
                return new DebitCardEntry(logger);
            case AccountMenuSubscription.MESSAGE_ID:
                return new AccountMenuSubscription(logger);
            case 774:
                return new AuthenticationMessageSWTK(logger);
            case AccountRelatedDataSubscription.MESSAGE_ID:
                return new AccountRelatedDataSubscription(logger);
            case BalanceCallback.MESSAGE_ID:
                return new BalanceCallback(logger);
            default:
                throw new IllegalArgumentException("unknown XYZ message id " + messageId);
        }
    }
}
