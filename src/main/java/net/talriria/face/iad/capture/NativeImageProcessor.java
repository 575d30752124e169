package net.talriria.face.iad.capture;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps copies of frame images outside the frames that brought them, under handles, until they
 * are freed. The vendor's native image processor, which keeps them in native memory, is not part
 * of this program; this keeps them on the Java heap.
 */
public final class NativeImageProcessor {

    public static final NativeImageProcessor a = new NativeImageProcessor();

    private final ConcurrentHashMap<Long, byte[]> images = new ConcurrentHashMap<>();
    private final AtomicLong nextHandle = new AtomicLong(1);

    private NativeImageProcessor() {
    }

    /** Keeps a copy of the bytes; returns its handle. */
    public long copyJavaByteArrayToNativeMemory(byte[] bytes) {
        long handle = nextHandle.getAndIncrement();
        images.put(handle, bytes.clone());
        return handle;
    }

    /** Keeps a copy of the first size bytes under a handle; returns the new handle. */
    public long copyNativeByteArray(long handle, int size) {
        return copyJavaByteArrayToNativeMemory(Arrays.copyOf(bytesOf(handle), size));
    }

    /** The first size bytes under a handle. */
    public byte[] copyToJavaByteArray(long handle, int size) {
        return Arrays.copyOf(bytesOf(handle), size);
    }

    public void freeNativeByteArray(long handle) {
        images.remove(handle);
    }

    private byte[] bytesOf(long handle) {
        byte[] bytes = images.get(handle);
        if (bytes == null) {
            throw new IllegalStateException("No image under handle " + handle);
        }
        return bytes;
    }
}
