/*
 * A single shared object gives the LorvaVia authenticator what it needs from the app: the
 * application context, a stored-value accessor, the locale's country, the UI thread and the
 * CommonUtils2 log. Lock, block and reported state all live in the accessor's storage under the
 * keys declared here. getInstance and getContext return the same object, and getConfig returns
 * ConfigStorage.instance.
 */
package util;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;

import app.login.LoginProcessor;
import app.nav.AppFacade;

import atws.lorvavia.LorvaViaCallbackErrorInfo;
import atws.lorvavia.LorvaViaStoreAccessor;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ConfigStorage;

import core.ConfigListener;
import core.Context;

import keyapi.callback.KeyErrorInfo;

import lorvavia.platform.LorvaViaPlatformAccessor;

import java.util.Locale;
import java.util.Map;

import utils.CommonUtils2;

/**
 * The app as the authenticator (LorvaVia) models see it: its settings (ConfigStorage), the device
 * accessor and store, the UI thread and the log.
 */
public class AppSettings implements Context {
    /**
     * Created when the class loads and never replaced.
     */
    private static final AppSettings INSTANCE = new AppSettings();
    /**
     * Wrong PINs in a row after which the authenticator is locked on this device.
     */
    public static final int MAX_PIN_FAILURES = 5;
    /**
     * Storage keys for the accessor: isLocked reads the failure count, isBlocked reads the blocked
     * flag, and markReported writes the reported flag.
     */
    public static final String PIN_FAILURES = "lorvavia.pinFailures";
    public static final String BLOCKED = "lorvavia.blocked";
    public static final String REPORTED = "lorvavia.reported";

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public static ConfigListener getConfig() {
        return ConfigStorage.instance;
    }

    public static Context getContext() {
        return INSTANCE;
    }

    public static LorvaViaStoreAccessor getStore() {
        // Each call wraps a newly built accessor, so the store holds no state across calls.
        return new LorvaViaStoreAccessor(INSTANCE.getAccessor());
    }

    public boolean isVerboseLogging() {
        // False while the configuration storage is not open yet.
        return ConfigStorage.instance != null && ConfigStorage.instance.isExtendedLog();
    }

    @Override
    public IPlatformAccessor getAccessor() {
        // A new accessor on every call, built on the application context.
        return new LorvaViaPlatformAccessor(getAppContext());
    }

    @Override
    public android.content.Context getAppContext() {
        return AppFacade.getPlatformAccess().getApplication();
    }

    @Override
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * This app carries the authenticator inside it; it is not the standalone key app.
     */
    @Override
    public boolean isHandyKey() {
        return false;
    }

    @Override
    public boolean isLocked() {
        // A missing count reads as 0, so the device is unlocked. With 4 stored failures, 4 >= 5 is
        // false; at 5 it locks.
        return getAccessor().getStoredInt(PIN_FAILURES, 0) >= MAX_PIN_FAILURES;
    }

    @Override
    public boolean isBlocked() {
        return getAccessor().getStoredBoolean(BLOCKED);
    }

    /**
     * Nothing may be stored on this device (persistent storage is off in the settings).
     */
    @Override
    public boolean isDeviceDisabled() {
        // While ConfigStorage.instance is null this is false, so the device counts as enabled
        // until the storage opens.
        return ConfigStorage.instance != null && !ConfigStorage.instance.isPersistentEnabled();
    }

    @Override
    public Map<String, String> getSecondFactorProviders() {
        return LoginProcessor.getVersionParams();
    }

    @Override
    public void markReported() {
        getAccessor().setStoredBoolean(REPORTED, true);
    }

    @Override
    public void postRunnable(Runnable runnable) {
        // Work the authenticator posts runs on the UI thread through BaseTwsPlatform.
        BaseTwsPlatform.runOnUiThread(runnable);
    }

    @Override
    public KeyErrorInfo toErrorInfo(KeyCallbackError error) {
        return new LorvaViaCallbackErrorInfo(error);
    }

    @Override
    public void logDebug(String message) {
        CommonUtils2.logDebug(message);
    }

    @Override
    public void logWarning(String message) {
        CommonUtils2.logWarning(message);
    }

    @Override
    public void logEvent(String message) {
        // Events go through logWithFlag with the flag set, unlike the debug and warning calls
        // above.
        CommonUtils2.logWithFlag(message, true);
    }

    @Override
    public void reportException(String message, Throwable cause) {
        CommonUtils2.logErrorWithCause(message, cause);
    }
}
