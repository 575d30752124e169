package helpers;

import app.auth.AuthToken;
import atws.app.TwsApp;

/**
 * Null-safe checks of flags and tokens for the login screens.
 */
public abstract class Checks {

    public static boolean isEnabled(Boolean flag) {
        return flag != null && flag;
    }

    /**
     * The value of a boolean resource (R.bool); false while the app has no context.
     */
    public static boolean isEnabled(int boolRes) {
        TwsApp app = TwsApp.getInstance();
        return app != null && app.getResources().getBoolean(boolRes);
    }

    public static boolean isSameToken(AuthToken first, AuthToken second) {
        return first == null ? second == null : first.equals(second);
    }
}
