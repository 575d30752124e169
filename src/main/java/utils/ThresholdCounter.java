package utils;

/**
 * Counts hits and runs the callback once the threshold is reached. Hits further apart than the window
 * (when it is not 0) restart the count. Use {@link #recordHit()} to indicate a hit or query its counter.
 */
public class ThresholdCounter {

    public long lastHitTime;
    public int count;
    public final long windowMs;
    public final int threshold;

    public Runnable callback;

    public ThresholdCounter(int threshold, Runnable callback, long windowMs) {
        this.windowMs = windowMs;
        this.threshold = threshold;
        this.callback = callback;
    }

    public int getCount() {
        return count;
    }

    public void recordHit() {
        long now = System.currentTimeMillis();
        if (windowMs != 0 && lastHitTime > 0 && now - lastHitTime > windowMs) {
            count = 0;
        }

        count++;

        if (count >= threshold) {
            lastHitTime = 0;
            count = 0;
            if (callback != null) {
                callback.run();
            }

        } else {
            lastHitTime = now;
        }
    }
}
