package utils;

/**
 * The app settings as read at one moment.
 */
public interface SettingsSnapshot {
    /**
     * The settings may change app rules at all (not in release builds).
     */
    boolean isEnabled();

    /**
     * Orders may be cancelled whatever their status.
     */
    boolean allowsCancellation();
}
