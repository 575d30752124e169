package atws.shared.persistent;

import utils.SimulationFlag;

/**
 * Debug switches of the stored-key machinery, turned on from the debug settings.
 */
public class TelemetryBase {
    public static final TelemetryBase instance = new TelemetryBase();

    /** When on, the key store is taken as missing on this device. */
    private final SimulationFlag noKeyStore = new SimulationFlag.UnsetSimulationFlag("SIMULATE NO KEYSTORE:");

    public boolean simulateNoKeyStore() {
        return noKeyStore.isOnOrDefault(false);
    }
}
