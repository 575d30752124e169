package atws.activity.base;

import control.AllowedFeatures;

public interface DefaultFlags {

    /**
     * Defaults to CES eligibility; ToolbarHelper also requires it to show feedback.
     */
    default boolean isDeviceAllowed() {
        return AllowedFeatures.isCesEligible();
    }

    /**
     * Pressing back is allowed unless the screen says otherwise.
     */
    default boolean isBackAllowed() {
        return true;
    }

    default boolean hasBackButton() {
        return isBackAllowed();
    }

    default boolean isFeatureAvailable() {
        return true;
    }

    default boolean isAccountSelectorEnabled() {
        return false;
    }

    /**
     * The account selector shows where the screen enables it.
     */
    default boolean shouldShowAccountSelector() {
        return isAccountSelectorEnabled();
    }

    default boolean hasNavBar() {
        return false;
    }

    default boolean isFullScreenSupported() {
        return false;
    }

    /**
     * How the account filter shows; hidden unless the screen offers one.
     */
    default StateFlags getAccountFilter() {
        return StateFlags.HIDDEN;
    }

    default StateFlags getViewMode() {
        return StateFlags.FULL;
    }

    default StateFlags getActionBarType() {
        return StateFlags.COMPACT;
    }
}
