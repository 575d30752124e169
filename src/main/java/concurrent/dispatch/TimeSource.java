/*
 * Abstract clock whose subclasses supply the nanoTime reading.
 */
package concurrent.dispatch;

public abstract class TimeSource {
    public abstract long nanoTime();
}
