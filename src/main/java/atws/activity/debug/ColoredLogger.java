/*
 * Adapts the logging interface to a debug screen. Every level-specific call (debug, info, warning,
 * error) ends in log, which hands the message and the color fixed at construction to the
 * DebugLogSink. Both enabled checks return true, so callers never filter anything out before it
 * reaches the sink.
 */
package atws.activity.debug;

import app.logging.Logger;

import utils.LogThreadManager;

public class ColoredLogger implements Logger {
    /**
     * Passed unchanged with every message, so all output from one instance shares a single color.
     */
    public final int color;
    public final DebugLogSink output;

    public ColoredLogger(DebugLogSink aOutputString, int aColor) {
        color = aColor;
        output = aOutputString;
    }

    @Override
    public void debug(String msg) {
        log(msg);
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public void warning(String msg, boolean error) {
        log(msg);
    }

    @Override
    public String throwableToString(Throwable t) {
        return LogThreadManager.describeThrowable(t);
    }

    @Override
    public void log(String msg) {
        output.logColored(msg, color);
    }

    @Override
    public void error(String msg) {
        log(msg);
    }

    @Override
    public void errorWithCause(String msg, Throwable t) {
        // Only the message text reaches the sink; the throwable is not written.
        error(msg);
    }

    @Override
    public void info(String msg) {
        log(msg);
    }

    @Override
    public void logException(Exception e) {
        error(e.getMessage());
    }

    @Override
    public boolean isLogEnabled() {
        return true;
    }
}
