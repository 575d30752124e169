package settings;

/**
 * The settings a session keeps.
 */
public interface SettingsStore {
}
