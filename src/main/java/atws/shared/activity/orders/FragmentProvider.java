package atws.shared.activity.orders;

import androidx.fragment.app.Fragment;

/**
 * An order entry host that can hand out the fragment it lives in.
 */
public interface FragmentProvider {
    Fragment getFragment();
}
