package atws.shared.activity.base;

/**
 * Switches of the debug tools that a debug menu turns on while testing; all are off otherwise.
 */
public final class DebugOptions {

    /** Charts draw their paint settings and data ranges over the chart. */
    public static volatile boolean CHART_DEBUG = false;

    private DebugOptions() {
    }
}
