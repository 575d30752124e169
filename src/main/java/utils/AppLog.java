package utils;

/**
 * The CommonUtils2 log and check helpers under the name the order screens use.
 */
public abstract class AppLog extends CommonUtils2 {

    public static void log(String msg, boolean flag) {
        logWithFlag(msg, flag);
    }
}
