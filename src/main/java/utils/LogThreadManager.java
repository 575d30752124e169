/*
 * Routes log calls to a single background thread: each handler method wraps its work in a LogTask
 * and enqueues it, and the worker later formats the text and writes it to several LogTargets. The
 * three handler kinds differ only in their targets: console and file; those two plus a tertiary
 * target; or console and a reduced target. The constructor builds the handlers into static fields,
 * setInstance publishes and starts the manager, and stop interrupts it. The flush and close
 * methods take the queue lock and then the worker lock, run every queued task on the calling
 * thread, and only then touch the targets.
 */
package utils;

import app.buildinfo.AppBuildConfig;
import control.Control;
import app.logging.Logger;

public abstract class LogThreadManager extends TaskQueueThread {
    /**
     * Set by setInstance and cleared by stop, so getInstance returns null before the first call
     * and after the second.
     */
    public static LogThreadManager instance;
    /**
     * Static, so each new manager replaces the handlers of the previous one; tertiaryHandler stays
     * null unless reduced mode is on.
     */
    public static Logger primaryHandler;
    public static Logger secondaryHandler;
    public static Logger tertiaryHandler;
    /**
     * Chosen once, when the class loads, between two upload endpoints, depending on
     * AppBuildConfig.isForceUpdate().
     */
    public static final String UPLOAD_URL = AppBuildConfig.isForceUpdate() ? "https://cn.logs.example/java/tws/log/loguploadbundle.pl" : "https://logs.example/java/tws/log/loguploadbundle.pl";
    public static final String uploadUrlAlias = UPLOAD_URL;

    /** Captures the calling thread and time when the log call is made, before it is queued. */
    public abstract static class LogTask implements Runnable {
        public final String threadName = Thread.currentThread().getName();
        public final long timeMillis = System.currentTimeMillis();

        /**
         * The marker is ignored; handlers pass null to reach the no-argument constructor.
         */
        public LogTask(ConstructorMarker constructorMarker) {
            this();
        }

        public LogTask() {
        }
    }

    /**
     * Shared by all handlers: isEnabled follows only the console target, info becomes log(message,
     * false), and error and onException both become errorWithCause.
     */
    public abstract class LogHandlerBase implements Logger {

        @Override
        public boolean isEnabled() {
            return LogThreadManager.this.getConsoleTarget().isActive();
        }

        @Override
        public String describe(Throwable throwable) {
            return LogThreadManager.describeThrowable(throwable);
        }

        @Override
        public void info(String message) {
            log(message, false);
        }

        @Override
        public void error(String message) {
            errorWithCause(message, null);
        }

        @Override
        public void onException(Exception exception) {
            // A null message makes errorWithCause use the exception's own message.
            errorWithCause(null, exception);
        }

        @Override
        public boolean isDebugMode() {
            return Control.isDebugEnabled();
        }
    }

    /** Writes to the console and file targets. */
    public class PrimaryLogHandler extends LogHandlerBase {

        public PrimaryLogHandler(ConstructorMarker constructorMarker) {
            this();
        }

        public PrimaryLogHandler() {
            super();
        }

        @Override
        public void warn(String message) {
            // Returns at once; formatting and writing happen later on the worker thread, using the
            // message captured by the anonymous task.
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    // Uses the thread name and time recorded when the task was built, not the
                    // worker's, for example "WARN [main]: disk low".
                    String formatMessage = LogThreadManager.formatMessage("WARN ", message, this.threadName);
                    LogThreadManager.this.getConsoleTarget().logWarning(formatMessage, this.timeMillis);
                    LogThreadManager.this.getFileTarget().logWarning(formatMessage, this.timeMillis);
                }
            });
        }

        @Override
        public void log(String message, boolean flag) {
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    String formatMessage = LogThreadManager.formatMessage(null, message, this.threadName);
                    LogThreadManager.this.getConsoleTarget().logMessage(formatMessage, flag, this.timeMillis);
                    LogThreadManager.this.getFileTarget().logMessage(formatMessage, flag, this.timeMillis);
                }
            });
        }

        @Override
        public void errorWithCause(String message, Throwable throwable) {
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    // With a throwable and no message, the throwable's getMessage() is used;
                    // otherwise the given message is used. So errorWithCause(null, null) yields
                    // "ERR [t]: null".
                    String formatMessage = LogThreadManager.formatMessage("ERR ", throwable != null && message == null ? throwable.getMessage() : message, this.threadName);
                    LogThreadManager.this.getConsoleTarget().logError(formatMessage, throwable, this.timeMillis);
                    LogThreadManager.this.getFileTarget().logError(formatMessage, throwable, this.timeMillis);
                }
            });
        }

        @Override
        public void debug(String message) {
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    // Debug text skips formatMessage, so it carries no level prefix or thread
                    // name, and no timestamp is passed to the targets.
                    LogThreadManager.this.getConsoleTarget().logDebug(message);
                    LogThreadManager.this.getFileTarget().logDebug(message);
                }
            });
        }
    }

    /** Writes to the console, file and tertiary targets. */
    public class ExtendedLogHandler extends LogHandlerBase {

        public ExtendedLogHandler(ConstructorMarker constructorMarker) {
            this();
        }

        public ExtendedLogHandler() {
            super();
        }

        @Override
        public void warn(String message) {
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    String formatMessage = LogThreadManager.formatMessage("WARN ", message, this.threadName);
                    LogThreadManager.this.getConsoleTarget().logWarning(formatMessage, this.timeMillis);
                    LogThreadManager.this.getFileTarget().logWarning(formatMessage, this.timeMillis);
                    // The tertiary target is written after the console and file targets within the
                    // same task, so all three receive entries in the same order.
                    LogThreadManager.this.getTertiaryTarget().logWarning(formatMessage, this.timeMillis);
                }
            });
        }

        @Override
        public void log(String message, boolean flag) {
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    String formatMessage = LogThreadManager.formatMessage(null, message, this.threadName);
                    LogThreadManager.this.getConsoleTarget().logMessage(formatMessage, flag, this.timeMillis);
                    LogThreadManager.this.getFileTarget().logMessage(formatMessage, flag, this.timeMillis);
                    LogThreadManager.this.getTertiaryTarget().logMessage(formatMessage, flag, this.timeMillis);
                }
            });
        }

        @Override
        public void errorWithCause(String message, Throwable throwable) {
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    String formatMessage = LogThreadManager.formatMessage("ERR ", throwable != null && message == null ? throwable.getMessage() : message, this.threadName);
                    LogThreadManager.this.getConsoleTarget().logError(formatMessage, throwable, this.timeMillis);
                    LogThreadManager.this.getFileTarget().logError(formatMessage, throwable, this.timeMillis);
                    LogThreadManager.this.getTertiaryTarget().logError(formatMessage, throwable, this.timeMillis);
                }
            });
        }

        @Override
        public void debug(String message) {
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    LogThreadManager.this.getConsoleTarget().logDebug(message);
                    LogThreadManager.this.getFileTarget().logDebug(message);
                    LogThreadManager.this.getTertiaryTarget().logDebug(message);
                }
            });
        }
    }

    /** Writes to the console and reduced targets; errors go to the reduced target only. */
    public class ReducedLogHandler extends LogHandlerBase {

        /**
         * Built only when isReducedModeEnabled() returns true at construction.
         */
        public ReducedLogHandler() {
            super();
        }

        @Override
        public void warn(String message) {
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    String formatMessage = LogThreadManager.formatMessage("WARN ", message, this.threadName);
                    LogThreadManager.this.getConsoleTarget().logWarning(formatMessage, this.timeMillis);
                    LogThreadManager.this.getReducedTarget().logWarning(formatMessage, this.timeMillis);
                }
            });
        }

        @Override
        public void log(String message, boolean flag) {
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    String formatMessage = LogThreadManager.formatMessage(null, message, this.threadName);
                    LogThreadManager.this.getConsoleTarget().logMessage(formatMessage, flag, this.timeMillis);
                    LogThreadManager.this.getReducedTarget().logMessage(formatMessage, flag, this.timeMillis);
                }
            });
        }

        @Override
        public void errorWithCause(String message, Throwable throwable) {
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    String formatMessage = LogThreadManager.formatMessage("ERR ", throwable != null && message == null ? throwable.getMessage() : message, this.threadName);
                    LogThreadManager.this.getReducedTarget().logError(formatMessage, throwable, this.timeMillis);
                }
            });
        }

        @Override
        public void debug(String message) {
            LogThreadManager.this.enqueue(new LogTask(null) {
                @Override
                public void run() {
                    LogThreadManager.this.getConsoleTarget().logDebug(message);
                    LogThreadManager.this.getReducedTarget().logDebug(message);
                }
            });
        }
    }

    public abstract boolean accepts(TarWriter tarWriter);

    public abstract LogTarget getConsoleTarget();

    public abstract LogTarget getFileTarget();

    /**
     * A null prefix adds nothing: (null, "hi", "main") gives "[main]: hi", and ("WARN ", "hi",
     * "main") gives "WARN [main]: hi". A null message is appended as "null".
     */
    public static String formatMessage(String prefix, String message, String threadName) {
        StringBuilder stringBuilder = prefix != null ? new StringBuilder(prefix) : new StringBuilder();
        stringBuilder.append('[');
        stringBuilder.append(threadName);
        stringBuilder.append("]: ");
        stringBuilder.append(message);
        return stringBuilder.toString();
    }

    public abstract LogTarget getReducedTarget();

    public static LogThreadManager getInstance() {
        return instance;
    }

    public abstract LogTarget getTertiaryTarget();

    public abstract boolean isReducedModeEnabled();

    /**
     * The worker thread is named " LogThread", with a leading space; it is created here but not
     * started until setInstance.
     */
    public LogThreadManager() {
        super(" LogThread");
        primaryHandler = new PrimaryLogHandler(null);
        secondaryHandler = new ExtendedLogHandler(null);
        // Reduced mode is read only once, here; later changes neither create nor drop the reduced
        // handler.
        tertiaryHandler = isReducedModeEnabled() ? new ReducedLogHandler() : null;
    }

    public static Logger getPrimaryHandler() {
        return primaryHandler;
    }

    public static Logger getSecondaryHandler() {
        return secondaryHandler;
    }

    public static Logger getTertiaryHandler() {
        return tertiaryHandler;
    }

    public static void setInstance(LogThreadManager logThreadManager) {
        instance = logThreadManager;
        // Starting is part of publishing, so the same manager cannot be passed twice: Thread.start
        // throws IllegalThreadStateException on a second call.
        logThreadManager.start();
    }

    public static void stop() {
        // The instance is dropped at once, whatever is still queued; the worker ends when the
        // interrupt reaches its wait for work.
        instance.interrupt();
        instance = null;
    }

    /**
     * Passes the throwable's message, the literal ", class: " and its class name to
     * StringUtils.concat3.
     */
    public static String describeThrowable(Throwable throwable) {
        return StringUtils.concat3(throwable.getMessage(), ", class: ", throwable.getClass().getName());
    }

    public void flushAllWithThread() {
        // Captured before locking, so the caller's thread name is what gets registered.
        String name = Thread.currentThread().getName();
        synchronized (getQueueLock()) {
            synchronized (getLock()) {
                // Holding _lock during the drain blocks enqueue, so no task slips in between the
                // drain and the registration.
                flushQueue();
                getTertiaryTarget().registerThread(name);
                LogTarget reducedTarget = getReducedTarget();
                if (reducedTarget != null) {
                    // The reduced target may be absent, so it is checked for null; the tertiary
                    // target is not.
                    reducedTarget.registerThread(name);
                }
            }
        }
    }

    /**
     * Drains the queue in the same way as flushAllWithThread, but only the file target registers
     * the thread.
     */
    public void flushSecondaryWithThread() {
        String name = Thread.currentThread().getName();
        synchronized (getQueueLock()) {
            synchronized (getLock()) {
                flushQueue();
                getFileTarget().registerThread(name);
            }
        }
    }

    public void flushAll() {
        // Flushes the targets without draining the queue or taking locks, so tasks still queued
        // are not part of what gets flushed.
        getConsoleTarget().flush();
        getFileTarget().flush();
        getTertiaryTarget().flush();
        LogTarget reducedTarget = getReducedTarget();
        if (reducedTarget != null) {
            reducedTarget.flush();
        }
    }

    public void closeAll() {
        synchronized (getQueueLock()) {
            synchronized (getLock()) {
                flushQueue();
                // Drains the queue first so every queued entry reaches the targets before they
                // reset; the console target is not reset.
                getFileTarget().reset();
                getTertiaryTarget().reset();
                LogTarget reducedTarget = getReducedTarget();
                if (reducedTarget != null) {
                    reducedTarget.reset();
                }
            }
        }
    }
}
