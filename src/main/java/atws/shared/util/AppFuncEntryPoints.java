/*
 * Maps the entryPoint query parameter of a URI to the way a feature was reached: system
 * notification, push message or web app.
 */
package atws.shared.util;

import android.net.Uri;

public enum AppFuncEntryPoints {
    WEBAPP, PUSH_MSG, NOTIFICATION, DEEP_LINK;

    public static final String URI_ENTRYPOINT_PARAM = "entryPoint";

    public static final String URI_ENTRYPOINT_VALUE_WEBAPP = "webApp";

    public static final String URI_ENTRYPOINT_VALUE_PUSHMSG = "pushMsg";

    public static final String URI_ENTRYPOINT_VALUE_NOTIFICATION = "sysNotification";

    public static AppFuncEntryPoints getEntryPoint(Uri uri) {
        // A missing or unknown value yields null; getEntryPoint never returns DEEP_LINK, which
        // DirectDebitUtils.resolveEntryPoint picks from the path instead.
        String epp = uri.getQueryParameter(URI_ENTRYPOINT_PARAM);
        if (URI_ENTRYPOINT_VALUE_NOTIFICATION.equals(epp)) {
            return AppFuncEntryPoints.NOTIFICATION;
        } else  if (URI_ENTRYPOINT_VALUE_PUSHMSG.equals(epp)) {
            return AppFuncEntryPoints.PUSH_MSG;
        } else if (URI_ENTRYPOINT_VALUE_WEBAPP.equals(epp)) {
            return AppFuncEntryPoints.WEBAPP;
        }
        return null;
    }
}
