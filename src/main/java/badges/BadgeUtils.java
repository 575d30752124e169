package badges;

import app.nav.AppFacade;

/**
 * The "new" badge of a settings entry: shown while the feature intro with the entry's id is still
 * to be seen.
 */
public final class BadgeUtils {

    private BadgeUtils() {
    }

    /** False for a null id. */
    public static boolean shouldShowBadge(String introId) {
        return introId != null && AppFacade.getTradingIntents().getIntroState().shouldShow(introId);
    }
}
