package com.connection.auth2;

/**
 * A binary authentication packet as the client sends it: its class id (4 bytes, big-endian)
 * followed by the packet body. The sender adds the "#%#%" marker and the length
 * (AuthenticationHandler.wrapWithHeader), so a received packet has the class id at offset 8.
 */
public class MessageHeader {

    public final int classId;
    public final byte[] body;

    public MessageHeader(int classId, byte[] body) {
        this.classId = classId;
        this.body = body != null ? body : new byte[0];
    }

    public byte[] encode() {
        byte[] result = new byte[4 + body.length];
        System.arraycopy(ByteEncoder.fromInt(classId), 0, result, 0, 4);
        System.arraycopy(body, 0, result, 4, body.length);
        return result;
    }
}
