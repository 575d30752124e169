package intro;

import app.nav.AppFacade;

/**
 * Whether a feature intro (by its descriptor id) is still to be shown to the user.
 */
public final class FeatureEntitlement {

    private FeatureEntitlement() {
    }

    /** False for a null descriptor id. */
    public static boolean isFeatureEnabled(String introDescriptor) {
        return introDescriptor != null && AppFacade.getTradingIntents().getIntroState().shouldShow(introDescriptor);
    }
}
