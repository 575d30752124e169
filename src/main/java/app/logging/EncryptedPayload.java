package app.logging;

import java.math.BigInteger;

/**
 * An unsigned big number carried through the authentication code: key material, tokens and
 * digests, built from bytes or from text in a radix.
 */
public class EncryptedPayload extends BigInteger {

    public EncryptedPayload(String value, int radix) {
        super(value, radix);
    }

    public EncryptedPayload(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }

    public static EncryptedPayload ofLong(long value) {
        return new EncryptedPayload(Long.toString(value), 10);
    }

    /**
     * Two's-complement bytes, big-endian, as BigInteger.toByteArray gives them.
     */
    public byte[] toBytes() {
        return toByteArray();
    }

    public String toRadixString(int radix) {
        return toString(radix);
    }

    /**
     * The digits in the radix, for logs that show a token's beginning only.
     */
    public String toShortString(int radix) {
        return toString(radix);
    }
}
