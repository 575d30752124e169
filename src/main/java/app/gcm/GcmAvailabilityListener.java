package app.gcm;

import atws.shared.gcm.GcmAvailability;

/**
 * Listener for receiving information about Google Cloud Messaging Availability.
 */
public interface GcmAvailabilityListener {

    /**
     * Receives the availability current at notification; the listener is then removed.
     */
    void onAvailability(GcmAvailability availability);

}
