/*
 * Parses a token reply from a byte buffer, reading a length, a status code and a payload length at
 * fixed offsets, then copying the payload.
 */
package com.connection.auth2;

public class TokenMessage extends AlertEvent {


    public ByteArrayField m_tokenPayload;


    public TokenMessage() {
        super(2, 0);
    }


    public byte[] getTokenBytes() {
        return m_tokenPayload.getBytes();
    }

    /**
     * Needs at least 20 bytes after offset. The status code is set even when the result is false,
     * and the payload is copied only when available equals 20 + len2 + offset. Example: offset 0,
     * len2 5 and available 25 copy bytes 20 to 24.
     */
    public boolean parseMessage(int available, byte[] encodedBytes, int offset) {
        boolean valid = true;

        if (encodedBytes == null || offset < 0 || offset > encodedBytes.length - 20) {
            return false;
        }

        byte[] buffer = new byte[4];
        System.arraycopy(encodedBytes, offset + 4, buffer, 0, 4);
        int len1 = ByteDecoder.toInt(buffer);
        // A short buffer only marks the result false; the status and payload are still read.
        if (available < 8 + len1) {
            valid = false;
        }

        int pos = 12 + offset;
        System.arraycopy(encodedBytes, pos, buffer, 0, 4);
        int statusCode = ByteDecoder.toInt(buffer);
        setStatusCode(statusCode);

        pos = 16 + offset;
        System.arraycopy(encodedBytes, pos, buffer, 0, 4);
        int len2 = ByteDecoder.toInt(buffer);
        if (available != 20 + len2 + offset) {
            return valid;
        }
        if (len2 < 0 || len2 > encodedBytes.length - (20 + offset)) {
            return false;
        }

        byte[] tokenBytes = new byte[len2];
        System.arraycopy(encodedBytes, 20 + offset, tokenBytes, 0, len2);
        m_tokenPayload = new ByteArrayField(tokenBytes);

        return valid;

    }


}
