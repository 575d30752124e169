package utils;

/**
 * The CommonUtils2 log calls and checks under short names.
 */
public abstract class BaseUtils extends CommonUtils2 {

    public static void log(String msg, boolean flag) {
        logWithFlag(msg, flag);
    }

    public static void err(String msg) {
        logError(msg);
    }
}
