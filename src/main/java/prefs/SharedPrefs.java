package prefs;

import android.content.Context;

import androidx.preference.PreferenceManager;

import app.attrs.TwsPlatform;

/**
 * The app's default preferences, for values that are written from anywhere in the app.
 */
public final class SharedPrefs {

    public static final SharedPrefs INSTANCE = new SharedPrefs();

    private SharedPrefs() {
    }

    public void putString(String key, String value) {
        Context context = TwsPlatform.getAppContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /** The value written under the key, null when none was. */
    public String getString(String key) {
        return PreferenceManager.getDefaultSharedPreferences(TwsPlatform.getAppContext()).getString(key, null);
    }
}
