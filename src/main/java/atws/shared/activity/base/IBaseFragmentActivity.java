package atws.shared.activity.base;

import androidx.fragment.app.Fragment;

/**
 * An activity that shows one main fragment under its toolbar.
 */
public interface IBaseFragmentActivity {

    /**
     * The fragment the screen shows now, null before one is set.
     */
    Fragment getCurrentFragment();

    /**
     * Shows or hides the search button of the toolbars (View.VISIBLE, View.GONE, ...).
     */
    void setSearchViewVisibility(int visibility);
}
