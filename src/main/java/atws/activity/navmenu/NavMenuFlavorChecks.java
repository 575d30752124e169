/*
 * Enables the nav menu outside paper mode, and in paper mode only for two build flavors.
 */
package atws.activity.navmenu;

import control.Control;

import utils.BuildFlavor;

public abstract class NavMenuFlavorChecks {
    public static final boolean isNavMenuEnabled() {
        return !Control.isPaperMode() || BuildFlavor.isRiyad() || BuildFlavor.isAnyAlbilad();
    }
}
