/*
 * Keeps the authenticator's device-side values in its own private preferences file and tells it
 * whether push notifications can reach this device. The string, boolean and int pairs read and
 * write that one file, and the stored-string pair go through getString and putString, so both
 * pairs see the same entries. The push token alone comes from the app's default preferences. The
 * active flag starts true, and only disconnect clears it.
 */
package lorvavia.platform;

import AlvoVik.IPlatformAccessor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

import app.nav.AppFacade;

import atws.shared.app.BaseTwsPlatform;

/**
 * The device side of the authenticator: its values live in the private preferences file
 * "lorvavia"; the push token is the app's "GcmRegistrationId" preference.
 */
public class LorvaViaPlatformAccessor implements IPlatformAccessor {
    private static final String PREFS = "lorvavia";

    private final Context context;
    private final SharedPreferences prefs;
    private volatile boolean active = true;

    public LorvaViaPlatformAccessor(Context context) {
        // Uses the application context when there is one and falls back to the given context when
        // it is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The accessor of the application the platform runs in.
     */
    public LorvaViaPlatformAccessor(BaseTwsPlatform platform) {
        this(AppFacade.getPlatformAccess().getContext());
    }

    /**
     * A value of the app's default preferences.
     */
    public String fetchStringPref(String key) {
        // Reads the app's default preferences, not the private file, and gives null when the key
        // is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    @Override
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    @Override
    public void putString(String key, String value) {
        // A null value removes the key, so a later getString gives null for it. Each write is
        // applied without waiting for the disk.
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    @Override
    public String getStoredString(String key) {
        return getString(key);
    }

    @Override
    public void setStoredString(String key, String value) {
        putString(key, value);
    }

    @Override
    public boolean getStoredBoolean(String key) {
        // A key that was never stored reads as false.
        return prefs.getBoolean(key, false);
    }

    @Override
    public void setStoredBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    @Override
    public int getStoredInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    @Override
    public void setStoredInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    @Override
    public String getEndpointUrl() {
        return fetchStringPref("GcmRegistrationId");
    }

    @Override
    public PushNotificationEnabledState getPushState() {
        // The first flag is the system's notification switch for the app; the second is true once
        // a registration id is stored.
        return new PushNotificationEnabledState(NotificationManagerCompat.from(context).areNotificationsEnabled(), getEndpointUrl() != null);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void disconnect() {
        // The flag is volatile, so a thread that calls isActive after disconnect sees false.
        active = false;
    }
}
