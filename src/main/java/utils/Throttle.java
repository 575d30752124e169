package utils;

/**
 * A rate limit: at most maxCount events in any period of periodMillis.
 */
public class Throttle {
    public final int maxCount;
    public final long periodMillis;

    public Throttle(int maxCount, long periodMillis) {
        this.maxCount = maxCount;
        this.periodMillis = periodMillis;
    }
}
