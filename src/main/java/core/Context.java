package core;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import keyapi.callback.KeyErrorInfo;

import java.util.Map;

/**
 * What the second-factor (LorvaVia) models need from the app: the platform accessor, device
 * state, logging and a thread to post results to.
 */
public interface Context {
    IPlatformAccessor getAccessor();

    android.content.Context getAppContext();

    /**
     * The country of the device's locale ("ID", ...).
     */
    String getCountry();

    boolean isHandyKey();

    boolean isLocked();

    boolean isBlocked();

    boolean isDeviceDisabled();

    /**
     * Names of the second-factor providers by token id.
     */
    Map<String, String> getSecondFactorProviders();

    /**
     * Notes that the device's push endpoint has been reported to the server.
     */
    void markReported();

    void postRunnable(Runnable runnable);

    KeyErrorInfo toErrorInfo(KeyCallbackError error);

    void logDebug(String message);

    void logWarning(String message);

    void logEvent(String message);

    void reportException(String message, Throwable cause);
}
