package com.connection.auth2;

import app.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A message of the XYZ token-authentication exchange. Binary layout: version, message id, a
 * constant 1 and the message type (4-byte big-endian integers each), then the text and the
 * result as strings (4-byte length, -1 for null, then UTF-8 bytes). Subclasses with more fields
 * override encode and decode. The server answers a request with a message of the same id and
 * type 2 (result): "PASSED" enables the protocol, "FAILED" ends the authentication.
 */
public abstract class XyzMessage {

    public static final int TYPE_REQUEST = 1;
    public static final int TYPE_RESULT = 2;

    public final Logger logger;
    /** The message id (e.g. 774); messages of id 772 only report progress. */
    public int sequence;
    public int messageType;
    public String text;
    public String result;

    public XyzMessage(Logger logger) {
        this.logger = logger;
        this.sequence = getMessageId();
    }

    public XyzMessage(int messageType, Logger logger) {
        this(logger);
        this.messageType = messageType;
    }

    public static boolean isLoggingEnabled() {
        return AuthenticationHandler.isDebugLogging();
    }

    public abstract int getMessageId();

    public int getMessageType() {
        return messageType;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getResultText() {
        return result;
    }

    public int getNumber() {
        return sequence;
    }

    public String getTypeName() {
        return getClass().getSimpleName() + "(" + getMessageId() + "." + getMessageType() + ")";
    }

    /** Progress of the authentication in percent once this message is handled. */
    public int getBody() {
        return Math.min(90, 30 * Math.max(1, getMessageType()));
    }

    public String describe() {
        return getTypeName() + (text != null ? " text=" + text : "") + (result != null ? " result=" + result : "");
    }

    @Override
    public String toString() {
        return describe();
    }

    /** Handles a received message: logs it and lets it act on the protocol. */
    public void process(AuthenticationProtocol protocol, AuthenticationProtocol.AuthenticationCallback callback) {
        if (isLoggingEnabled()) {
            logger.log("XyzMessage.process " + describe(), true);
        }
        handleResponse(protocol, callback);
    }

    /**
     * A result enables the protocol when it passed and ends the authentication as completed
     * without success when it failed; the text of any other message is reported as info.
     */
    public void handleResponse(AuthenticationProtocol protocol, AuthenticationProtocol.AuthenticationCallback callback) {
        if (getMessageType() == TYPE_RESULT) {
            if ("PASSED".equals(result)) {
                protocol.setEnabled(true);
                callback.onMessage(null);
            } else if ("FAILED".equals(result)) {
                callback.onComplete();
            } else if (text != null) {
                callback.onInfo(text);
            }
        } else if (text != null) {
            callback.onInfo(text);
        }
    }

    public byte[] encode() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
        try {
            writeInt(bos, 1);
            writeInt(bos, getMessageId());
            writeInt(bos, 1);
            writeInt(bos, getMessageType());
            writeString(bos, text);
            writeFields(bos);
            writeString(bos, result);
        } catch (IOException e) {
            logger.logException(e);
        }
        return bos.toByteArray();
    }

    public void decode(byte[] b) {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        try {
            readInt(bais);
            readInt(bais);
            readInt(bais);
            messageType = readInt(bais);
            text = readString(bais);
            readFields(bais);
            result = readString(bais);
        } catch (IOException e) {
            logger.logException(e);
        }
    }

    /** Fields of the subclass, written between the text and the result. */
    public void writeFields(ByteArrayOutputStream bos) throws IOException {
    }

    public void readFields(ByteArrayInputStream bais) throws IOException {
    }

    public static void writeInt(ByteArrayOutputStream bos, int value) throws IOException {
        bos.write(ByteEncoder.fromInt(value));
    }

    public static void writeString(ByteArrayOutputStream bos, String value) throws IOException {
        if (value == null) {
            writeInt(bos, -1);
        } else {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeInt(bos, bytes.length);
            bos.write(bytes);
        }
    }

    public static int readInt(ByteArrayInputStream bais) throws IOException {
        byte[] b = new byte[4];
        if (bais.read(b, 0, 4) != 4) {
            throw new IOException("XYZ message truncated");
        }
        return ByteDecoder.toInt(b);
    }

    public static String readString(ByteArrayInputStream bais) throws IOException {
        int len = readInt(bais);
        if (len < 0) {
            return null;
        }
        if (len > bais.available()) {
            throw new IOException("XYZ string longer than the message: " + len);
        }
        byte[] b = new byte[len];
        bais.read(b, 0, len);
        return new String(b, StandardCharsets.UTF_8);
    }
}
