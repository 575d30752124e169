package atws.shared.fyi;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseFragmentHost;

/**
 * The screen that makes the pages of the notification center: the FYI list and, where the screen
 * has them, the bulletins and push pages.
 */
public interface INotificationFragmentProvider {

    /**
     * Makes the fragment of one page.
     */
    interface FragmentFactory {
        Fragment newFragment();
    }

    /**
     * The FYI list page.
     */
    BaseFragmentHost createFragment();

    /**
     * A screen without a bulletins page never asks for one.
     */
    default FragmentFactory bulletinsFragmentFactory() {
        throw new UnsupportedOperationException("no bulletins page in " + this);
    }

    /**
     * A screen without a push page never asks for one.
     */
    default FragmentFactory pushFragmentFactory() {
        throw new UnsupportedOperationException("no push page in " + this);
    }
}
