package AlvoVik;

/**
 * What the key-service client needs from the device: a private key-value store, the push
 * endpoint and its state, and whether the model that holds this accessor is still attached.
 */
public interface IPlatformAccessor {
    String getString(String key);

    /**
     * A null value removes the key.
     */
    void putString(String key, String value);

    String getStoredString(String key);

    void setStoredString(String key, String value);

    boolean getStoredBoolean(String key);

    void setStoredBoolean(String key, boolean value);

    int getStoredInt(String key, int defaultValue);

    void setStoredInt(String key, int value);

    /**
     * The push token of this device, the address the key service sends its pushes to; null when
     * the device has none yet.
     */
    String getEndpointUrl();

    /**
     * The state of push delivery on this device, or null when it cannot be read.
     */
    PushNotificationEnabledState getPushState();

    boolean isActive();

    /**
     * Detaches the accessor from its model: isActive() is false from then on.
     */
    void disconnect();

    /**
     * Whether the user lets the app show notifications and whether a push token exists.
     */
    final class PushNotificationEnabledState {
        public static final int NOTIFICATIONS_ENABLED = 1;
        public static final int TOKEN_PRESENT = 2;

        public final boolean notificationsEnabled;
        public final boolean tokenPresent;

        public PushNotificationEnabledState(boolean notificationsEnabled, boolean tokenPresent) {
            this.notificationsEnabled = notificationsEnabled;
            this.tokenPresent = tokenPresent;
        }

        public int bitMask() {
            return (notificationsEnabled ? NOTIFICATIONS_ENABLED : 0) | (tokenPresent ? TOKEN_PRESENT : 0);
        }
    }
}
