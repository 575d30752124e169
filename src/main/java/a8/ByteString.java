package a8;

/**
 * An immutable sequence of bytes.
 */
public class ByteString {
    private final byte[] data;

    public ByteString(byte[] data) {
        this.data = data;
    }

    /** The bytes themselves, not a copy: callers must not change them. */
    public byte[] internalArray() {
        return data;
    }
}
