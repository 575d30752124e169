package raltara;

import android.content.Context;
import android.preference.PreferenceManager;

import app.nav.AppFacade;

/**
 * Whether pushes can reach this device: through a push token, or (when asked for) through the
 * app's own push connection.
 */
public final class RaltaRaConnectionHandler {
    private RaltaRaConnectionHandler() {
    }

    public static boolean isPushAvailable(Context context, boolean includeOwnConnection) {
        if (context == null) {
            return false;
        }
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("GcmRegistrationId", null);
        if (token != null && !token.isEmpty()) {
            return true;
        }
        return includeOwnConnection && AppFacade.getPlatformAccess().isPushEnabled();
    }
}
