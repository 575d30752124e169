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
     * Shown when any one of these holds. With the default empty item list, only the device check
     * or extended logging applies.
     */
    default boolean shouldShowMenu() {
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
