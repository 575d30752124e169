package atws.shared.fyi;

/**
 * Holds the FYI settings model and can reload it.
 */
public interface FyiDataHolder {
    void reload();

    TradePushSettingsLogic.FyiConfigurationData getData();
}
