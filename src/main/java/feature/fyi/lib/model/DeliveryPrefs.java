package feature.fyi.lib.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where FYI notifications are delivered: one preference per delivery target of the user, each
 * switched on or off.
 */
public final class DeliveryPrefs {

    private DeliveryPrefs() {
    }

    /**
     * The delivery preferences of the user, as the server lists them.
     */
    public static class Model {
        private final List<DeliveryPref> preferences;

        public Model(List<? extends DeliveryPref> preferences) {
            this.preferences = Collections.unmodifiableList(new ArrayList<>(preferences));
        }

        public List<DeliveryPref> preferences() {
            return preferences;
        }

        @Override
        public String toString() {
            return "DeliveryPrefs.Model" + preferences;
        }
    }

    /**
     * Delivery to one named device; several preferences may name the same device.
     */
    public static class DeliveryPref {
        private final String deviceName;
        private boolean enabled;

        public DeliveryPref(String deviceName, boolean enabled) {
            this.deviceName = deviceName;
            this.enabled = enabled;
        }

        public String deviceName() {
            return deviceName;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + deviceName + ", enabled=" + enabled + "]";
        }
    }

    /**
     * Delivery by push to a mobile device, known by its push registration id.
     */
    public static class DeliveryMobilePreference extends DeliveryPref {
        private final String registrationId;

        public DeliveryMobilePreference(String deviceName, boolean enabled, String registrationId) {
            super(deviceName, enabled);
            this.registrationId = registrationId;
        }

        public String registrationId() {
            return registrationId;
        }
    }
}
