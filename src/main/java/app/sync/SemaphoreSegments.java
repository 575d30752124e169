package app.sync;

import kotlinx.coroutines.internal.Symbol;

/**
 * Constants shared by the semaphore's segments: how many slots a segment has (the system property
 * "kotlinx.coroutines.semaphore.segmentSize", 16 when unset or not a positive number) and the
 * marker of a cancelled slot.
 */
public final class SemaphoreSegments {

    private static final int SEGMENT_SIZE = readSegmentSize();
    private static final Symbol CANCELLED = new Symbol("CANCELLED");

    private SemaphoreSegments() {
    }

    public static int segmentSize() {
        return SEGMENT_SIZE;
    }

    public static Symbol cancelledMarker() {
        return CANCELLED;
    }

    private static int readSegmentSize() {
        String value = System.getProperty("kotlinx.coroutines.semaphore.segmentSize");
        if (value != null) {
            try {
                int size = Integer.parseInt(value.trim());
                if (size > 0) {
                    return size;
                }
            } catch (NumberFormatException ignored) {
                // falls back to the default below
            }
        }
        return 16;
    }
}
