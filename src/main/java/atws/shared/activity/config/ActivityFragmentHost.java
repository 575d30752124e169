/*
 * Gives callers the hosting activity and fragment and a way to remove a preference by key.
 */
package atws.shared.activity.config;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public interface ActivityFragmentHost {
    boolean removePreference(String key);

    Activity getActivity();

    Fragment getFragment();
}
