package app.action;

import atws.lorvavia.LorvaViaPushManager;

/**
 * Clears the device's report state after a reset, so the next start reports again.
 */
public final class SubscriptionCleaner {
    private SubscriptionCleaner() {
    }

    public static void clear() {
        LorvaViaPushManager.resetRegistration();
    }
}
