/*
 * Adds a fan-out list to the prefixing logger: each overridden call first goes through the
 * superclass, then the prefixed message is passed to every Logger registered with addListener.
 * Listeners see the same prefixed text, but the level can change: onException reaches them as
 * error. logEntry passes the entry object to them without a prefix.
 */
package utils;

import app.logging.LogEntry;
import app.logging.Logger;

/** Logs with a prefix and forwards every call to the registered listeners. */
public class QueuedLogger extends PrefixedLogger2 {
    public final ListenerList dispatcher = new ListenerList();

    public QueuedLogger(String prefix) {
        super(prefix);
    }

    /**
     * The static helpers take the listener last, so each lambda below calls one level-specific
     * method on it; dispatchInfo and dispatchNotice both map to error.
     */
    public static void dispatchTrace(String message, Logger logger) {
        logger.debug(message);
    }

    public static void dispatchInfo(String message, Logger logger) {
        logger.error(message);
    }

    public static void dispatchNotice(String message, Logger logger) {
        logger.error(message);
    }

    public static void dispatchError(String message, Throwable t, Logger logger) {
        logger.errorWithCause(message, t);
    }

    public static void dispatchBundle(LogEntry entry, Logger logger) {
        logger.logEntry(entry);
    }

    public static void dispatchRegister(String message, Logger logger) {
        logger.info(message);
    }

    public static void dispatchFlagged(String message, boolean alt, Logger logger) {
        logger.log(message, alt);
    }

    public static void dispatchWarning(String message, Logger logger) {
        logger.warn(message);
    }

    @Override
    public void warn(String msg) {
        super.warn(msg);
        // The prefixed text is built once, before the loop, and shared by every listener.
        String prefixed = PrefixedLogger2.withPrefix(msg, this.prefix);
        this.dispatcher.forEachListener(listener -> dispatchWarning(prefixed, (Logger) listener));
    }

    @Override
    public void log(String msg, boolean alt) {
        super.log(msg, alt);
        String prefixed = PrefixedLogger2.withPrefix(msg, this.prefix);
        // The alt flag passes through unchanged to each listener's log call.
        this.dispatcher.forEachListener(listener -> dispatchFlagged(prefixed, alt, (Logger) listener));
    }

    @Override
    public void logEntry(LogEntry entry) {
        super.logEntry(entry);
        // The entry goes to the listeners as it is; no prefix is applied to it.
        this.dispatcher.forEachListener(listener -> dispatchBundle(entry, (Logger) listener));
    }

    @Override
    public void info(String msg) {
        super.info(msg);
        String prefixed = PrefixedLogger2.withPrefix(msg, this.prefix);
        this.dispatcher.forEachListener(listener -> dispatchRegister(prefixed, (Logger) listener));
    }

    @Override
    public void error(String msg) {
        super.error(msg);
        String prefixed = PrefixedLogger2.withPrefix(msg, this.prefix);
        this.dispatcher.forEachListener(listener -> dispatchNotice(prefixed, (Logger) listener));
    }

    public void addListener(Logger listener) {
        this.dispatcher.addIfAbsent(listener);
    }

    @Override
    public void errorWithCause(String msg, Throwable t) {
        super.errorWithCause(msg, t);
        String prefixed = PrefixedLogger2.withPrefix(msg, this.prefix);
        // Listeners receive the throwable itself alongside the prefixed message.
        this.dispatcher.forEachListener(listener -> dispatchError(prefixed, t, (Logger) listener));
    }

    @Override
    public void debug(String msg) {
        super.debug(msg);
        String prefixed = PrefixedLogger2.withPrefix(msg, this.prefix);
        this.dispatcher.forEachListener(listener -> dispatchTrace(prefixed, (Logger) listener));
    }

    @Override
    public void onException(Exception e) {
        super.onException(e);
        // Listeners receive only the exception's message, through error, not the exception object.
        String prefixed = PrefixedLogger2.withPrefix(e.getMessage(), this.prefix);
        this.dispatcher.forEachListener(listener -> dispatchInfo(prefixed, (Logger) listener));
    }

    public void removeListener(Logger listener) {
        this.dispatcher.remove(listener);
    }
}
