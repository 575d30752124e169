package atws.lorvavia;

import app.action.BaseModel;

import core.ModelLogger;

/**
 * Keeps the key service told where to push to this device: once a user is activated here, the
 * device report (push endpoint and state) is sent whenever it changed.
 */
public final class LorvaViaPushManager {
    private static final ModelLogger LOG = new ModelLogger("LorvaViaPushManager");

    private LorvaViaPushManager() {
    }

    public static void registerForPushIfNeeded() {
        if (!BaseModel.isSupported()) {
            LOG.debug("registerForPushIfNeeded: no activated user");
            return;
        }
        new Thread(() -> BaseModel.runImmediately("PushRegistration", LOG), "LorvaViaPushRegistration").start();
    }

    /**
     * Forgets the endpoint last reported, so the next registration reports again.
     */
    public static void resetRegistration() {
        BaseModel.getContext().getAccessor().setStoredString("LastSentGcmRegistrationId", null);
        BaseModel.getContext().getAccessor().setStoredBoolean("IB_KEY_PUSH_STATUS_REPORTED", false);
    }
}
