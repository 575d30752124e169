/*
 * Adds typed preference lookup by key to the activity and fragment access from
 * ActivityFragmentHost.
 */
package atws.shared.activity.config;

import androidx.preference.Preference;

public interface PreferenceHost extends ActivityFragmentHost{
    <T extends Preference> T findPreference(CharSequence key);
}
