package store;

import settings.SettingsStore;

/**
 * The store of one session's settings.
 */
public interface SessionStore extends SettingsStore {
}
