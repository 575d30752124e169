package utils;

/**
 * This device as the session tokens are bound to it.
 */
public final class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Maker, model and Android version of the device.
     */
    public String getHardwareInfo() {
        return ConfigHolder.getInstance().getHardwareInfo();
    }
}
