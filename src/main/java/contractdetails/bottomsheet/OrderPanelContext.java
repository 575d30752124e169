package contractdetails.bottomsheet;

import atws.activity.contractdetails.TradingPermissionPanel;

import control.AllowedFeatures;

/**
 * What the impact order buttons panel needs from the contract details screen: the record, whether
 * trading and swapping are possible, and where button clicks go.
 */
public interface OrderPanelContext extends TradingPermissionPanel.PanelHost {

    boolean isTradingAllowed();

    void onButtonClick(int buttonId);

    boolean canShowDetails();

    boolean hasPosition();

    @Override
    default void onButtonClicked(int buttonId) {
        onButtonClick(buttonId);
    }

    @Override
    default boolean isAvailable() {
        return canShowDetails();
    }

    /**
     * The swap button shows for a held position when the user may swap.
     */
    default boolean isSwapAvailable() {
        return AllowedFeatures.isSwapSupported() && hasPosition();
    }

    default boolean isSwapEnabled() {
        return canShowDetails();
    }
}
