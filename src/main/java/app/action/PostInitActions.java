package app.action;

import atws.lorvavia.LorvaViaAllowedFeatureUpdater;
import atws.lorvavia.LorvaViaPushManager;

/**
 * The authenticator's work once the platform is up: fetch what the key service allows this
 * device, then report the device's push endpoint.
 */
public final class PostInitActions {
    private PostInitActions() {
    }

    public static void startAll() {
        if (BaseModel.isSupported()) {
            LorvaViaAllowedFeatureUpdater.launchUpdater();
        }
    }

    public static void startDeferred() {
        LorvaViaPushManager.registerForPushIfNeeded();
    }
}
