package utils;

/**
 * The debugging switches of the running app.
 */
public final class DebugSettings {
    private static final DebugSettings INSTANCE = new DebugSettings();

    private DebugSettings() {
    }

    public static DebugSettings instance() {
        return INSTANCE;
    }

    /**
     * Debug logging is on: the log system is up with debug output enabled.
     */
    public boolean isLogEnabled() {
        return CommonUtils2.isDebugEnabled();
    }
}
