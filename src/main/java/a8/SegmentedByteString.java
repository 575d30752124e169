package a8;

/**
 * A byte string stored as several segments. directory holds, for each segment, the end offset
 * of its bytes within the whole string, then (from index segments.length) its start position
 * inside its own array.
 */
public final class SegmentedByteString {
    public final byte[][] segments;
    public final int[] directory;

    public SegmentedByteString(byte[][] segments, int[] directory) {
        this.segments = segments;
        this.directory = directory;
    }
}
