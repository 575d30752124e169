/*
 * Holds one static LogSink, replaced by setSink; LogSink declares no methods.
 */
package utils;

public abstract class LoggerHolder {
    public static LogSink sink;

    public interface LogSink {
    }

    public static void setSink(LogSink logSink) {
        sink = logSink;
    }
}
