package com.connection.auth2;

/**
 * A complete binary authentication packet of a farm service: the "#%#%" marker, the length of
 * what follows, the class id and the body. A received packet has the same layout, so its class
 * id is read at offset 8.
 */
public class AuthMessage {

    public final MessageHeader packet;

    public AuthMessage(int classId, byte[] body) {
        packet = new MessageHeader(classId, body);
    }

    public byte[] encode() {
        return AuthenticationHandler.wrapWithHeader(packet.encode());
    }

    /** The class id of a received packet; -1 when the packet is too short to hold one. */
    public static int readClassId(byte[] data) {
        if (data == null || data.length < 12) {
            return -1;
        }
        return ByteDecoder.toInt(data, 8);
    }
}
