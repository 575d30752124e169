/*
 * Output destination for LogThreadManager's handlers, written when their queued tasks run;
 * subclasses decide where entries go and what flush, reset and registerThread do.
 */
package utils;

public abstract class LogTarget {
    public abstract boolean isActive();

    public abstract void flush();

    public abstract void logDebug(String message);

    public abstract void logError(String message, Throwable throwable, long timeMillis);

    public abstract void logMessage(String message, boolean flag, long timeMillis);

    public abstract void logWarning(String message, long timeMillis);

    public abstract void registerThread(String threadName);

    public abstract void reset();
}
