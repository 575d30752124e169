package app.fyi.config;

/**
 * Told the FYI configurations of the user (those that are on, with the values the user chose).
 */
public interface FYIConfigurationListener extends FYIConfigurationCallback {
}
