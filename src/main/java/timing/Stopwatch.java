/*
 * Accumulates elapsed time over repeated start/stop pairs, counting calls and summing nanoseconds;
 * when disabled, start does nothing and stop returns 0 without counting.
 */
package timing;

public class Stopwatch {

    public final String name;
    public long m_startNanos;
    public int m_calls;
    public long m_totalNanos;
    public boolean enabled;

    public Stopwatch(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public Stopwatch() {
        this("",  true);
    }

    public void start() {
        if (!enabled) {
            return;
        }

        m_startNanos = System.nanoTime();
    }

    public long stop() {
        if (!enabled) {
            return 0;
        }

        long realNanos = System.nanoTime() - m_startNanos;
        m_calls++;
        m_totalNanos += realNanos;
        return realNanos;
    }

    public String summary() {
        // The average uses long division before scaling, and max(1, calls) avoids dividing by
        // zero: 3 calls totaling 7000000 ns give millis=7.0, avg=2.333333.
        return name + "[calls=" + m_calls + "; millis=" + m_totalNanos / 1000000.0 + "; avg=" + m_totalNanos / Math.max(1, m_calls) / 1000000.0 + "]";
    }
}
