/*
 * Owns a block of native memory, given by pointer and size, and frees and copies it through
 * NativeImageProcessor.a. The lock guards closed, so copy, toByteArray and close cannot interleave
 * with the free: once closed, copy and toByteArray return null and later close calls do nothing,
 * so the block is freed once. equals and hashCode use only pointer and size and ignore closed.
 */
package app.capture;

import kotlin.Unit;

import net.talriria.face.iad.capture.NativeImageProcessor;

public final class NativeByteArray implements AutoCloseable {

    public final long pointer;
    public final int size;

    public final Object lock;
    public boolean closed;

    public NativeByteArray(long pointer, int size) {
        this.pointer = pointer;
        this.size = size;
        this.lock = new Object();
    }

    /**
     * Returns a separate NativeByteArray over a fresh native copy of the same size, with its own
     * close.
     */
    public final NativeByteArray copy() {
        synchronized (this.lock) {
            if (!this.closed)
                return new NativeByteArray(NativeImageProcessor.a.copyNativeByteArray(this.pointer, this.size), this.size);

            return null;
        }
    }

    public final void close() {
        synchronized (this.lock) {
            // This check keeps a second close from freeing the same pointer again.
            if (!this.closed) {
                NativeImageProcessor.a.freeNativeByteArray(this.pointer);
                this.closed = true;
                Unit unit = Unit.INSTANCE;
            }
        }
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * Compares pointer and size only, so a closed and an open wrapper of one pointer are equal.
     */
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        } else if (!(other instanceof NativeByteArray)) {
            return false;
        } else {
            NativeByteArray that = (NativeByteArray)other;


            if (this.pointer != that.pointer) {
                return false;
            } else {
                return this.size == that.size;
            }
        }
    }

    public final byte[] toByteArray() {
        synchronized (this.lock) {
            return !this.closed ?
                    NativeImageProcessor.a.copyToJavaByteArray(this.pointer, this.size) :
                    null;
        }
    }

    public final int hashCode() {
        int result = Long.hashCode(this.pointer);
        result = 31 * result + Integer.hashCode(this.size);
        return result;
    }

    public final String toString() {
        return "NativeByteArray(pointer=" + this.pointer + ", size=" + this.size + ')';
    }
}
