/*
 * Routes the base provider's page hooks to three abstract methods, so each page comes from the
 * implementing screen.
 */
package atws.shared.fyi;

import atws.activity.base.BaseFragmentHost;

/**
 * A notification center with all three pages: FYI, bulletins and push.
 */
public interface NotificationFragmentProvider extends INotificationFragmentProvider {

    BaseFragmentHost createFyiFragment();

    BaseFragmentHost createBulletinFragment();

    BaseFragmentHost createPushFragment();

    @Override
    default BaseFragmentHost createFragment() {
        return createFyiFragment();
    }

    @Override
    default FragmentFactory bulletinsFragmentFactory() {
        return () -> createBulletinFragment().getFragment();
    }

    /**
     * Replaces the base default that throws, so asking for a push page works here.
     */
    @Override
    default FragmentFactory pushFragmentFactory() {
        return () -> createPushFragment().getFragment();
    }
}
