package nav;

import android.app.Activity;

import atws.shared.activity.configmenu.ConfigMenuSupport;

/**
 * What a screen offers in its title bar: whether its config menu is shown.
 */
public final class ActivityState {
    private final boolean menuShown;

    private ActivityState(boolean menuShown) {
        this.menuShown = menuShown;
    }

    /** The state of the activity: its menu is shown when it supports one and wants it shown. */
    public static ActivityState of(Activity activity) {
        return new ActivityState(activity instanceof ConfigMenuSupport && ((ConfigMenuSupport) activity).shouldShowMenu());
    }

    public boolean isMenuShown() {
        return menuShown;
    }
}
