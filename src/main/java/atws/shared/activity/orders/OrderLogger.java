package atws.shared.activity.orders;

import utils.CommonUtils2;

/**
 * Log of the order entry classes: messages go to the primary log handler with an order prefix.
 */
public final class OrderLogger {
    private static final String PREFIX = "Order: ";

    private OrderLogger() {
    }

    public static boolean isDebugEnabled() {
        return CommonUtils2.isDebugEnabled();
    }

    public static void debug(String msg) {
        CommonUtils2.logDebug(PREFIX + msg);
    }

    public static void info(String msg, boolean log) {
        CommonUtils2.logInfo(PREFIX + msg, log);
    }

    public static void logError(String msg) {
        CommonUtils2.logError(PREFIX + msg);
    }
}
