package atws.shared.activity.configmenu;

import atws.activity.base.DefaultFlags;

import atws.shared.persistent.ConfigStorage;

import control.AppType;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils;

public interface ConfigMenuSupport extends DefaultFlags {

    default void onMenuShown() {
    }

    /**
     * Closes the config menu, as its items do: through onMenuShown.
     */
    default void dismissConfigMenu() {
        onMenuShown();
    }

    /**
     * Shown when any one of these holds. With the default empty item list, only the device check
     * or extended logging applies.
     */
    default boolean shouldShowMenu() {
        return isMenuEnabled();
    }

    /** The config menu opens as a bottom sheet under the same rule as shouldShowMenu. */
    default boolean supportsBottomSheetConfigMenu() {
        return shouldShowMenu();
    }

    /** The default answer of shouldShowMenu, for screens that override it. */
    default boolean isMenuEnabled() {
        return isDeviceAllowed() || CommonUtils.isNonEmptyList(getMenuItems()) || ConfigStorage.instance.isExtendedLog();
    }

    /**
     * A screen that offers the page configuration menu says so; the others don't.
     */
    default boolean supportsConfigMenu() {
        return false;
    }

    default boolean isNotImpactApp() {
        return !AppType.impact();
    }

    default List getMenuItems() {
        return new ArrayList();
    }
}
