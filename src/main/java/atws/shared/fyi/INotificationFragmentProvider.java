package atws.shared.fyi;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseFragmentHost;
import atws.activity.bulletin.BulletinDetailsFragment;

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
     * The bulletins page of a screen (a fragment) that makes none of its own: the bulletin details,
     * on the screen's arguments.
     */
    default FragmentFactory bulletinsFragmentFactory() {
        return () -> {
            Fragment fragment = new BulletinDetailsFragment();
            fragment.setArguments(((Fragment) this).getArguments());
            return fragment;
        };
    }

    /**
     * A screen without a push page never asks for one.
     */
    default FragmentFactory pushFragmentFactory() {
        throw new UnsupportedOperationException("no push page in " + this);
    }
}
