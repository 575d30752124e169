/*
 * Each short name forwards its arguments unchanged to one CommonUtils2 log method.
 */
package utils;

/**
 * The CommonUtils2 log calls under short names.
 */
public abstract class LogUtils extends CommonUtils2 {

    /**
     * flag goes straight to logWithFlag.
     */
    public static void log(String msg, boolean flag) {
        logWithFlag(msg, flag);
    }

    public static void info(String msg) {
        logInfo(msg);
    }

    public static void warning(String msg) {
        logWarning(msg);
    }

    public static void error(String msg) {
        logError(msg);
    }
}
