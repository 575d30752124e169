package atws.shared.fyi;

/**
 * Holds the FYI settings model and can save it.
 */
public interface FyiDataHolder {
    void saveConfig();

    TradePushSettingsLogic.FyiConfigurationData getData();

    /**
     * Stops following the settings: no more updates reach the screen.
     */
    void unsubscribe();
}
