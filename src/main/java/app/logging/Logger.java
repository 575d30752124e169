package app.logging;

/**
 * A named log channel. Implementations write info, error and debug messages; every other call
 * is answered through them or through the synonym the implementation provides.
 *
 * Some calls come in groups of synonyms, and an implementation provides at least one of each
 * group; the others reach it through these defaults:
 * <ul>
 *   <li>log(String) or log(String, boolean)</li>
 *   <li>warn(String), warning(String) or warning(String, boolean)</li>
 *   <li>errorWithCause(String, Throwable) or error(String, Throwable)</li>
 *   <li>onException(Exception) or logException(Exception)</li>
 *   <li>describe(Throwable), describeThrowable(Throwable) or throwableToString(Throwable)</li>
 *   <li>isEnabled() or isLogEnabled()</li>
 *   <li>isDebugMode() or isDebugEnabled()</li>
 * </ul>
 */
public interface Logger {

    void info(String message);

    void error(String message);

    void debug(String message);

    /**
     * The flag is handed to the log targets with the message.
     */
    default void log(String message, boolean flag) {
        log(message);
    }

    default void log(String message) {
        log(message, false);
    }

    default void info(String message, boolean flag) {
        log(message, flag);
    }

    default void event(String message, boolean flag) {
        log(message, flag);
    }

    default void i(String message) {
        info(message);
    }

    default void dispatchInfo(String message) {
        info(message);
    }

    default void notice(String message) {
        info(message);
    }

    default void logMessage(String message, boolean flag) {
        log(message, flag);
    }

    default void logFlaggedMessage(String message, boolean flag) {
        log(message, flag);
    }

    default void logState(String message, boolean flag) {
        log(message, flag);
    }

    default void logStatus(String message, boolean flag) {
        log(message, flag);
    }

    default void logAlways(String message, boolean flag) {
        log(message, flag);
    }

    default void write(String message, boolean flag) {
        log(message, flag);
    }

    default void logInfo(String message) {
        info(message);
    }

    default void logWithFlag(String message, boolean flag) {
        log(message, flag);
    }

    default void logFlagged(String message, boolean flag) {
        log(message, flag);
    }

    default void dispatchFlagged(String message, boolean flag) {
        log(message, flag);
    }

    default void logInterrupted(String message, boolean flag) {
        log(message, flag);
    }

    default void logDebug(String message) {
        debug(message);
    }

    default void dispatchDebug(String message) {
        debug(message);
    }

    default void verbose(String message) {
        debug(message);
    }

    default void trace(String message) {
        debug(message);
    }

    /**
     * With the flag the message is logged like log(String, true); without it, as debug.
     */
    default void debug(String message, boolean flag) {
        if (flag) {
            log(message, true);
        } else {
            debug(message);
        }
    }

    default void trace(String message, boolean flag) {
        debug(message, flag);
    }

    default void warn(String message) {
        warning(message);
    }

    default void warning(String message) {
        warning(message, false);
    }

    default void warning(String message, boolean error) {
        warn(message);
    }

    default void logWarning(String message) {
        warn(message);
    }

    default void warning(String message, Throwable cause) {
        warn(message + ": " + describeThrowable(cause));
    }

    default void err(String message) {
        error(message);
    }

    default void e(String message) {
        error(message);
    }

    /** An error of the app's own logic (a state it should not reach). */
    default void logInternalError(String message) {
        error(message);
    }

    default void logError(String message) {
        error(message);
    }

    default void dispatchAlert(String message) {
        error(message);
    }

    default void dispatchSevere(String message) {
        error(message);
    }

    /**
     * The message goes to the error log; with the flag set it is also logged with the flag, like
     * log(String, true).
     */
    default void reportError(String message, boolean flag) {
        error(message);
        if (flag) {
            log(message, true);
        }
    }

    default void errorWithCause(String message, Throwable cause) {
        error(message, cause);
    }

    default void error(String message, Throwable cause) {
        errorWithCause(message, cause);
    }

    default void error(String message, boolean flag) {
        error(message);
    }

    default void logError(String message, boolean flag) {
        error(message, flag);
    }

    default void logError(String message, Throwable cause) {
        errorWithCause(message, cause);
    }

    default void err(String message, Throwable cause) {
        errorWithCause(message, cause);
    }

    /**
     * The throwable's text goes to the error log with the throwable as its cause.
     */
    default void err(Throwable cause) {
        errorWithCause(String.valueOf(cause), cause);
    }

    default void error(Throwable cause) {
        err(cause);
    }

    default void errWithStack(String message, Throwable cause) {
        errorWithCause(message, cause);
    }

    default void errWithTrace(String message, Throwable cause) {
        errorWithCause(message, cause);
    }

    default void errorWithTrace(String message, Throwable cause) {
        errorWithCause(message, cause);
    }

    default void logException(String message, Throwable cause) {
        errorWithCause(message, cause);
    }

    default void reportError(Throwable cause) {
        errorWithCause(cause.getMessage(), cause);
    }

    default void logErrorWithCause(String message, Throwable cause) {
        errorWithCause(message, cause);
    }

    default void exception(String message, Throwable cause) {
        errorWithCause(message, cause);
    }

    default void dispatchThrowable(String message, Throwable cause) {
        errorWithCause(message, cause);
    }

    default void onException(Exception exception) {
        logException(exception);
    }

    default void logException(Exception exception) {
        onException(exception);
    }

    default String describe(Throwable throwable) {
        return describeThrowable(throwable);
    }

    default String describeThrowable(Throwable throwable) {
        return throwableToString(throwable);
    }

    default String throwableToString(Throwable throwable) {
        return describe(throwable);
    }

    default void logEntry(LogEntry entry) {
        info(String.valueOf(entry));
    }

    default void addEntry(LogEntry entry) {
        logEntry(entry);
    }

    default boolean isEnabled() {
        return isLogEnabled();
    }

    default boolean isLogEnabled() {
        return isEnabled();
    }

    default boolean isErrorEnabled() {
        return isEnabled();
    }

    default boolean isDebugMode() {
        return isDebugEnabled();
    }

    default boolean isDebugEnabled() {
        return isDebugMode();
    }

    default boolean isDebug() {
        return isDebugEnabled();
    }

    default boolean isVerbose() {
        return isDebugEnabled();
    }

    default boolean isVerboseEnabled() {
        return isDebugEnabled();
    }

    default boolean isLoggable() {
        return isLogEnabled();
    }

    /**
     * Extended logging follows the debug mode of the channel.
     */
    default boolean isExtLogEnabled() {
        return isDebugEnabled();
    }

    default boolean extLogEnabled() {
        return isExtLogEnabled();
    }
}
