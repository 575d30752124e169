package splitmode;

import android.app.Activity;

import app.nav.AppFacade;

import atws.activity.base.BaseActivity;

import control.Control;

/**
 * Split mode: on a tablet layout the screen on top shows the navigation menu as its left panel.
 */
public final class SplitModeUtils {

    private SplitModeUtils() {
    }

    /** True when the screen on top holds the navigation menu as its left panel. */
    public static boolean isSplitModeLeftActivity() {
        Activity top = AppFacade.getTopActivity();
        return top instanceof BaseActivity && ((BaseActivity) top).isSplitLayoutEnabled() && Control.getInstance().isMultiPanelMode();
    }
}
