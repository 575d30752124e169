/*
 * Supplies the root activity's delegate host callbacks: dialogs are not allowed through them, and
 * when ready a bottom navigation menu reschedules its hints.
 */
package atws.activity.main;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.BottomNavigationMenu;

public class RootContainerNavCallbacks extends BaseActivity.DelegateHostAdapter {
    public final RootContainerActivity rootActivity;

    public RootContainerNavCallbacks(RootContainerActivity rootActivity) {
        rootActivity.super();
        this.rootActivity = rootActivity;
    }

    @Override
    public boolean allowsDialogs() {
        return false;
    }

    @Override
    public void onReady() {
        // Only the non-impact BottomNavigationMenu reschedules hints.
        if (RootContainerActivity.navMenuOf(rootActivity) instanceof BottomNavigationMenu) {
            ((BottomNavigationMenu) RootContainerActivity.navMenuOf(rootActivity)).rescheduleHints();
        }
    }
}
