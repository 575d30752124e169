package utils;

/**
 * Which routine server messages stay out of the log.
 */
public interface LogFilterConfig {
    /**
     * Filtering is on at all.
     */
    boolean isEnabled();

    /**
     * Heartbeats are left out.
     */
    boolean isFullMode();

    /**
     * Order list messages are left out.
     */
    boolean isPartialMode();
}
