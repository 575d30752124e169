package com.connection.connect;

import java.nio.charset.StandardCharsets;

/**
 * Bytes written to the connection as they are (a binary frame that already has its header).
 */
public class RawMessage implements Message {

    public final byte[] data;

    public RawMessage(byte[] data) {
        this.data = data;
    }

    public byte[] getBytes() {
        return data;
    }

    /** The bytes as ISO-8859-1 text, one char a byte. */
    @Override
    public String getMessage() {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    @Override
    public String digest(String payload) {
        return com.connection.fix.FixUtils.sha1Hex(payload);
    }

    @Override
    public String toString() {
        return "RawMessage[" + data.length + " bytes]";
    }
}
