package utils;

public abstract class LogSettings {
    private static final int MAX_LOG_LENGTH = 4000;
    private static final int MAX_VERBOSE_LOG_LENGTH = 64 * 1024;

    /**
     * How many characters of one payload go to the log: about one log line, or 64K when verbose
     * logging is on.
     */
    public static int maxLogLength() {
        return ConfigHolder.getInstance().verboseLogging() ? MAX_VERBOSE_LOG_LENGTH : MAX_LOG_LENGTH;
    }
}
