package utils;

import atws.shared.persistent.ConfigStorage;

/**
 * The current app settings, read live from the configuration storage.
 */
public class AppSettings implements SettingsSnapshot {

    public static final SettingsSnapshot current = new AppSettings();

    @Override
    public boolean isEnabled() {
        return ConfigHolder.getInstance().isSimulationEnabled() && ConfigStorage.instance != null;
    }

    /**
     * The developer switch ALLOW_CANCEL_ALWAYS; off until set.
     */
    @Override
    public boolean allowsCancellation() {
        ConfigStorage storage = ConfigStorage.instance;
        return storage != null && storage.getBoolean("ALLOW_CANCEL_ALWAYS", false);
    }
}
