/*
 * Immutable record of a start time, a delay and a running flag, with equals, hashCode and toString
 * over all three fields, so equal entries also hash alike.
 */
package app.sched;

public final class RunnableEntry {
    public final long startTime;
    public final long delay;
    public final boolean isRunning;

    public RunnableEntry(long startTime, long delay, boolean isRunning) {
        this.startTime = startTime;
        this.delay = delay;
        this.isRunning = isRunning;
    }

    public final long getDelay() {
        return delay;
    }
    public final long getStartTime() {
        return startTime;
    }
    public final boolean isRunning() {
        return isRunning;
    }

    @Override
    public final String toString() {
        return "RunnableEntry(startTime=" + startTime + ", delay=" + delay + ", isRunning=" + isRunning + ")";
    }

    @Override
    public int hashCode() {
        // Folds in each field with multiplier 31, in the order equals compares them; the flag adds
        // 1 or 0.
        int result = Long.hashCode(startTime);
        result = 31 * result + Long.hashCode(delay);
        result = 31 * result + (isRunning ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RunnableEntry)) return false;
        RunnableEntry that = (RunnableEntry) other;

        // Fields compare by value, so two entries built separately with the same three values are
        // equal.
        if (startTime != that.startTime) return false;
        if (delay != that.delay) return false;
        return isRunning == that.isRunning;
    }
}
