package atws.activity.base;

import control.AllowedFeatures;

public interface DefaultFlags {

    /**
     * Defaults to CES eligibility; ToolbarHelper also requires it to show feedback.
     */
    default boolean isDeviceAllowed() {
        return AllowedFeatures.isCesEligible();
    }
}
