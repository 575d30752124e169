/*
 * Supplies notification icon resource ids; the app icon switches to an alternate one when
 * AppType.impactNonGlobalTrader() is true.
 */
package atws.shared.util;

import app.resources.ResourceIds;

import control.AppType;

public abstract class NotificationIconIds {

    public static int getDefaultIconId() {
        return ResourceIds.notificationIcon;
    }

    public static int getAppIconId()
    {
        return AppType.impactNonGlobalTrader() ? ResourceIds.alternateAppIcon : ResourceIds.appIcon;
    }
}
