package utils;

/**
 * The message log filters. FULL leaves out heartbeats and order lists, PARTIAL order lists
 * only, OFF nothing. Release builds use FULL, others log everything.
 */
public enum LogFilterConfigs implements LogFilterConfig {
    OFF(false, false),
    PARTIAL(false, true),
    FULL(true, true);

    public static final LogFilterConfig DEFAULT = ConfigHolder.getInstance().isReleaseBuild() ? FULL : OFF;

    private final boolean fullMode;
    private final boolean partialMode;

    LogFilterConfigs(boolean fullMode, boolean partialMode) {
        this.fullMode = fullMode;
        this.partialMode = partialMode;
    }

    @Override
    public boolean isEnabled() {
        return fullMode || partialMode;
    }

    @Override
    public boolean isFullMode() {
        return fullMode;
    }

    @Override
    public boolean isPartialMode() {
        return partialMode;
    }
}
