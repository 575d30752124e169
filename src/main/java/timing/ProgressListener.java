package timing;

/**
 * Told how far an upload has got, in tenths (0 to 10).
 */
public interface ProgressListener {
    void reportProgress(int percentage);
}
