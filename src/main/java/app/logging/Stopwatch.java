/*
 * Sums elapsed nanoseconds over start and stop pairs and counts the stops; begin and end are
 * aliases. While disabled, start does nothing and stop returns 0 without counting.
 */
package app.logging;

public class Stopwatch {
    public final String label;

    public long startNanos;
    public long totalNanos;
    public int calls;

    public boolean enabled;

    public Stopwatch(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    public Stopwatch() {
        this("", true);
    }

    public void setEnabled(boolean enabled) {
        reset();
        this.enabled = enabled;
    }

    public void start() {
        if (!enabled) return;
        startNanos = System.nanoTime();
    }

    public void begin() {
        start();
    }

    public long end() {
        return stop();
    }

    public long stop() {
        if (!enabled) return 0L;

        long elapsed = (System.nanoTime() - startNanos);
        calls += 1;
        totalNanos += elapsed;
        return elapsed;
    }

    /**
     * The average divides whole nanoseconds by at least 1: 3 calls over 6,000,000 ns print
     * millis=6.0 and avg=2.0, and 0 calls give avg 0.0.
     */
    public String summary() {
        return label + "[calls=" + calls + "; millis=" + (totalNanos / 1_000_000.0) + "; avg="
                + (totalNanos / Math.max(1, calls) / 1_000_000.0) + "]";
    }

    public void reset() {
        totalNanos = 0;
        calls = 0;
    }
}
