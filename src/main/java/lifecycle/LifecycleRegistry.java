package lifecycle;

import utils.CommonUtils2;

/**
 * Holds the lifecycle callbacks of the running platform and reports the app's foreground and
 * background moves against them.
 */
public class LifecycleRegistry {
    private static volatile LifecycleCallbacks s_callbacks;

    public static void register(LifecycleCallbacks callbacks) {
        s_callbacks = callbacks;
        CommonUtils2.logWithFlag("LifecycleRegistry: platform registered", true);
    }

    /** The platform stopped: nothing is registered any more. */
    public static void clear() {
        s_callbacks = null;
    }

    /** The app left the foreground. */
    public static void pause() {
        LifecycleCallbacks callbacks = s_callbacks;
        if (callbacks != null && callbacks.isEnabled()) {
            CommonUtils2.logDebug("LifecycleRegistry: paused");
        }
    }

    /** The app came to the foreground; the platform must be running by then. */
    public static void resume() {
        LifecycleCallbacks callbacks = s_callbacks;
        if (callbacks != null && callbacks.isEnabled() && !callbacks.isRunning()) {
            CommonUtils2.logWarning("LifecycleRegistry: resumed while the platform is not running");
        }
    }
}
