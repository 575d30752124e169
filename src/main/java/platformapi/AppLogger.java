package platformapi;

import app.logging.Logger;

import utils.LogThreadManager;

/**
 * A logger that the platform layer writes to. Implementations override either the message
 * forms (log, err, debug) or the platform forms (logFlag, logError, logToConsole); each form
 * reaches the other through these defaults.
 */
public interface AppLogger extends Logger {

    @Override
    default void info(String message) {
        logFlag(message, false);
    }

    @Override
    default void error(String message) {
        errWithCause(message, null);
    }

    @Override
    default void debug(String message) {
        logToConsole(message);
    }

    /** A message, written to the log file too when flag is set. */
    default void logFlag(String message, boolean flag) {
        logWithFlag(message, flag);
    }

    /** A debug message for the debug console. */
    default void logToConsole(String message) {
        logFlag(message, false);
    }

    default void errWithCause(String message, Throwable cause) {
        logError(message, cause);
    }

    default String stackTrace(Throwable throwable) {
        return LogThreadManager.describeThrowable(throwable);
    }

    default String loggerName() {
        return getClass().getSimpleName();
    }
}
