package core;

/**
 * The configuration the second-factor (LorvaVia) code reads: which server environment, its
 * debug switches and the device id state.
 */
public interface ConfigListener {
    boolean isLorvaViaQaMode();

    boolean isLorvaViaCdcdynMode();

    /**
     * Seconds each second-factor action waits before it runs (a debug delay; 0 for none).
     */
    int getLorvaViaSleep();

    boolean isLorvaViaSimulateSlowRecoveryCheck();

    void setLorvaViaUuidRecoveryDeclined(boolean declined);

    void resetLorvaViaDebugSettings();

    /**
     * The app reaches the public servers.
     */
    boolean isPublicNetwork();

    boolean isExtendedLog();

    void setUuidChanged(boolean uuidChanged);

    boolean isUuidChanged();

    default boolean isQa() {
        return isLorvaViaQaMode();
    }

    default boolean isCdcDynamic() {
        return isLorvaViaCdcdynMode();
    }

    default int getDelaySeconds() {
        return getLorvaViaSleep();
    }

    default boolean isExternal() {
        return isPublicNetwork();
    }

    /**
     * A test environment of the second-factor server (QA or CDCDYN).
     */
    default boolean isSandbox() {
        return isQa() || isCdcDynamic();
    }
}
