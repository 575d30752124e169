package utils;

import atws.shared.persistent.ConfigStorage;
import control.AllowedFeatures;

/**
 * The defaults of the running app.
 */
public class AppDefaults implements Defaults {

    public static final Defaults current = new AppDefaults();

    /**
     * The CN build is the restricted one.
     */
    @Override
    public boolean isRestrictedBuild() {
        return AllowedFeatures.isCnBuild();
    }

    /**
     * The user's choice, stored as TELEMETRY_OPTED_OUT; not opted out until chosen.
     */
    @Override
    public boolean isTelemetryOptedOut() {
        ConfigStorage storage = ConfigStorage.instance;
        return storage != null && storage.getBoolean("TELEMETRY_OPTED_OUT", false);
    }
}
