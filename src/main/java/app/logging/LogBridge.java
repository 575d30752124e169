/*
 * Routes each static logging call to one target, chosen again at every call: the primary logger if
 * set, else the secondary, else FALLBACK, which writes to the Android log. Setters may replace
 * either target at any time from any thread. BRIDGE gives the same routing to code that needs a
 * Logger object. Static helpers also turn throwables into text, either a short class-and-message
 * form or a full printed stack.
 */
package app.logging;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static entry to the app's log for the connection and push code. Messages go to the primary
 * target, or to the secondary one while there is no primary; before either is set they go to the
 * Android log.
 */
public abstract class LogBridge {

    /**
     * Tag on every Android-log line FALLBACK writes, and the tag whose loggable level decides
     * FALLBACK's debug mode.
     */
    private static final String TAG = "aTws";

    /**
     * Null means unset. Volatile so that a target set on one thread is seen by logging calls on
     * others; target() reads it once per call.
     */
    private static volatile Logger s_primary;
    private static volatile Logger s_secondary;

    /**
     * Writes to the Android log only.
     */
    private static final Logger FALLBACK = new Logger() {
        @Override
        public void info(String message) {
            Log.i(TAG, String.valueOf(message));
        }

        @Override
        public void error(String message) {
            Log.e(TAG, String.valueOf(message));
        }

        @Override
        public void debug(String message) {
            Log.d(TAG, String.valueOf(message));
        }

        // The Android log has no counterpart for the flag, so flagged messages go out as plain
        // info.
        @Override
        public void log(String message, boolean flag) {
            Log.i(TAG, String.valueOf(message));
        }

        @Override
        public void warn(String message) {
            Log.w(TAG, String.valueOf(message));
        }

        @Override
        public void errorWithCause(String message, Throwable cause) {
            Log.e(TAG, String.valueOf(message), cause);
        }

        @Override
        public void logException(Exception exception) {
            Log.e(TAG, "exception", exception);
        }

        // Unlike the static describe(Throwable), this gives the full printed stack rather than
        // only the class and message.
        @Override
        public String describe(Throwable throwable) {
            return getStackTrace(throwable);
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isDebugEnabled() {
            return Log.isLoggable(TAG, Log.DEBUG);
        }
    };

    /**
     * Forwards to whichever target is current when a message is written.
     */
    private static final Logger BRIDGE = new Logger() {
        // Each method calls the static method of the same meaning, so the target is looked up per
        // message. A BRIDGE handed out before setPrimaryTarget still reaches the new target.
        @Override
        public void info(String message) {
            LogBridge.info(message);
        }

        @Override
        public void error(String message) {
            LogBridge.error(message);
        }

        @Override
        public void debug(String message) {
            LogBridge.debug(message);
        }

        @Override
        public void log(String message, boolean flag) {
            LogBridge.log(message, flag);
        }

        @Override
        public void warn(String message) {
            LogBridge.warn(message);
        }

        @Override
        public void errorWithCause(String message, Throwable cause) {
            LogBridge.error(message, cause);
        }

        @Override
        public void logException(Exception exception) {
            LogBridge.logException(exception);
        }

        @Override
        public String describe(Throwable throwable) {
            return LogBridge.describe(throwable);
        }

        @Override
        public boolean isEnabled() {
            return LogBridge.isEnabled();
        }

        @Override
        public boolean isDebugEnabled() {
            return LogBridge.isDebugEnabled();
        }
    };

    /**
     * The target must not be the logger from getLogger(), because its calls come back through
     * target() and would loop.
     */
    public static void setPrimaryTarget(Logger target) {
        s_primary = target;
    }

    public static void setSecondaryTarget(Logger target) {
        s_secondary = target;
    }

    private static Logger target() {
        // Each volatile field is copied to a local so the null check and the return see the same
        // value even if a setter runs in between.
        Logger primary = s_primary;
        if (primary != null) {
            return primary;
        }
        Logger secondary = s_secondary;
        return secondary != null ? secondary : FALLBACK;
    }

    /**
     * The logger that writes through this bridge.
     */
    public static Logger getLogger() {
        return BRIDGE;
    }

    public static Logger getInstance() {
        return BRIDGE;
    }

    public static Logger getFallbackLogger() {
        return FALLBACK;
    }

    public static void log(String message) {
        target().log(message, false);
    }

    public static void log(String message, boolean flag) {
        target().log(message, flag);
    }

    public static void info(String message) {
        target().info(message);
    }

    /**
     * Goes to log(message, flag) rather than info(message), so the flag reaches the target;
     * infoWithFlag does the same.
     */
    public static void info(String message, boolean flag) {
        target().log(message, flag);
    }

    public static void infoWithFlag(String message, boolean flag) {
        target().log(message, flag);
    }

    public static void debug(String message) {
        target().debug(message);
    }

    public static void warn(String message) {
        target().warn(message);
    }

    public static void warn(String message, boolean flag) {
        // Goes through the target's warning(String, boolean); by the Logger defaults this ends in
        // warn(message) unless the target overrides it.
        target().warning(message, flag);
    }

    /**
     * A warning with the stack of where it was raised.
     */
    public static void warn(String message, Throwable where) {
        target().warn(message + "\n" + getStackTrace(where));
    }

    public static void error(String message) {
        target().error(message);
    }

    public static void error(String message, Throwable cause) {
        target().errorWithCause(message, cause);
    }

    public static void error(Throwable cause) {
        // The message is the throwable's toString, or "null" when cause is null.
        target().errorWithCause(String.valueOf(cause), cause);
    }

    public static void logError(String message, Throwable cause) {
        target().errorWithCause(message, cause);
    }

    public static void logException(Exception exception) {
        target().logException(exception);
    }

    /**
     * "ClassName: message" of the throwable; "null" for none.
     */
    public static String describe(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        String message = throwable.getMessage();
        // Example: an IOException with message "timeout" gives "IOException: timeout", and one
        // without a message gives just "IOException".
        return throwable.getClass().getSimpleName() + (message != null ? ": " + message : "");
    }

    /**
     * describe() followed by the cause's, for nested failures.
     */
    public static String describeError(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        Throwable cause = throwable.getCause();
        // Only one level of cause is added, and a throwable that is its own cause gets no suffix.
        return describe(throwable) + (cause != null && cause != throwable ? " caused by " + describe(cause) : "");
    }

    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        StringWriter writer = new StringWriter();
        // printStackTrace also writes the cause chain, each cause as a "Caused by" section.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static boolean isEnabled() {
        Logger target = target();
        // False while only the Android fallback is in use, even though FALLBACK reports itself
        // enabled; otherwise the set target decides.
        return target != FALLBACK && target.isEnabled();
    }

    public static boolean isDebugEnabled() {
        return target().isDebugEnabled();
    }

    public static boolean isDebug() {
        return isDebugEnabled();
    }

    /**
     * Verbose output is on while the secondary (extended) target is set and enabled.
     */
    public static boolean isVerbose() {
        Logger secondary = s_secondary;
        // Looks at the secondary target alone, so setting a primary does not change the answer.
        return secondary != null && secondary.isEnabled();
    }
}
