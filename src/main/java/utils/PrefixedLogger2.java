/*
 * Logger that prefixes each message with its prefix and a space, then hands it to CommonUtils2;
 * debug enablement comes from Control instead.
 */
package utils;

import app.logging.Logger;

/**
 * Delegates logging to CommonUtils2.
 */
public class PrefixedLogger2 implements Logger2 {

    public final String prefix;
    public final Throttle throttle;

    public PrefixedLogger2(String prefix) {
        this(prefix, 200, 10000);
    }

    public PrefixedLogger2(String prefix, int maxThrottleCount, long throttlePeriod) {
        this.prefix = prefix;
        throttle = new Throttle(maxThrottleCount, throttlePeriod);
    }

    public static String withPrefix(String msg, String prefix) {
        // Example: prefix "[Orders]" and message "loaded" give "[Orders] loaded"; a null part
        // prints as null.
        return prefix + " " + msg;
    }

    @Override
    public void warning(String msg) {
        CommonUtils2.logWarning(withPrefix(msg, prefix));
    }

    @Override
    public boolean isLogEnabled() {
        return CommonUtils2.isLogEnabled();
    }

    @Override
    public void log(String str, boolean append) {
        CommonUtils2.logWithFlag(withPrefix(str, prefix), append);
    }

    @Override
    public String describeThrowable(Throwable exception) {
        // Not prefixed: the description comes from LogThreadManager.
        return LogThreadManager.describeThrowable(exception);
    }

    @Override
    public void debug(String msg) {
        CommonUtils2.logDebug(withPrefix(msg, prefix));
    }

    @Override
    public void error(String msg) {
        CommonUtils2.logError(withPrefix(msg, prefix));
    }

    @Override
    public void error(String str, Throwable e) {
        CommonUtils2.logErrorWithCause(withPrefix(str, prefix), e);
    }

    @Override
    public void info(String msg) {
        CommonUtils2.logInfo(withPrefix(msg, prefix));
    }

    @Override
    public void logException(Exception e) {
        // Only the exception's message is logged, as an error; a null message appears as the text
        // null after the prefix.
        CommonUtils2.logError(withPrefix(e.getMessage(), prefix));
    }

    @Override
    public boolean isDebugEnabled() {
        return control.Control.isDebugEnabled();
    }

}
