package a8;

import okio.Buffer;

/**
 * Resolves the optional arguments of the buffer helpers.
 */
public abstract class b_2 {

    /** The cursor to attach: the given one, or a new one when none is given. */
    public static Buffer.UnsafeCursor g(Buffer.UnsafeCursor unsafeCursor) {
        return unsafeCursor != null ? unsafeCursor : new Buffer.UnsafeCursor();
    }
}
