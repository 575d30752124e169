package com.connection.auth2;

/**
 * Base of the challenge packets of the farm authentication (class ids 1691 challenge, 1692
 * answer): a packet kind and a status or challenge code. toBytes writes them as two 4-byte
 * integers; subclasses append their data.
 */
public abstract class AlertEvent {

    public final int kind;
    public int statusCode;

    public AlertEvent(int kind, int statusCode) {
        this.kind = kind;
        this.statusCode = statusCode;
    }

    public int getKind() {
        return kind;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The id of the challenge a challenge packet carries (its code field). */
    public int getChallenge() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public byte[] toBytes() {
        byte[] result = new byte[8];
        System.arraycopy(ByteEncoder.fromInt(kind), 0, result, 0, 4);
        System.arraycopy(ByteEncoder.fromInt(statusCode), 0, result, 4, 4);
        return result;
    }

    /** A byte array field of a packet, kept as a copy. */
    public static class ByteArrayField {
        public final byte[] bytes;

        public ByteArrayField(byte[] bytes) {
            this.bytes = bytes != null ? bytes.clone() : new byte[0];
        }

        public byte[] getBytes() {
            return bytes.clone();
        }
    }
}
