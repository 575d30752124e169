package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's default preferences (where, for example, the push registration id is kept).
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The stored text, null when nothing is stored under the key.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }
}
