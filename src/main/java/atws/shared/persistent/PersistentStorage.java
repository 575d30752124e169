package atws.shared.persistent;

import atws.shared.app.BaseClient;
import atws.shared.app.MiscUrlsProcessor;

import java.util.Map;

/**
 * Interface for user data persistence. It defines no threading or write-timing rules of its own.
 */
public interface PersistentStorage extends PersistentStoreBase {
    void addDataAvailability(String exchange, String secType, boolean avail);
    void addDialog(String msg);
    void addDialogKey(String msg);
    void logDataAcceptance();
    void saveDataAvailability();
    void saveMessages();
    void saveMiscUrls(Map miscUrlsMap);
    void saveOrderData(long conId, String action, MiscUrlsProcessor.SslStatus sslStatus);
    void saveSecondFactorSmsDialog(int val);
    /**
     * FeatureIntroManager calls this only when an upgrade check changed some intro state.
     */
    void saveFeatureIntro();
    boolean hasDialog(String dialog);
    boolean hasMessage(String key);
    boolean isDataAvailable(String exchange, String secType);
    void resetPermanent();
    String getMessage(String key);
    void putMessage(String key, String message);
    DataAvailabilityItem findUserData(String exchange, String secType);
    void clearPermanent();
    TokenStorage getSstStorageView();
    ConmanSslStatusStorage.SslStatusEntry getConmanSsl(String orderId);
    String getConmanSslValue();
    void saveTimeZone(String timeZone);
    TokenStorage getPstStorageView();
    TokenStorage getStStorageView();
    int getSecondFactorSmsValue();
    TokenStorage getTstStorageView();
    String getTimeZone();
    Map getMiscUrlsView();
    boolean isLoaded();
    void clearCachedContracts();
    PersistentKeyValueStore getKeyValueStore();
    boolean hasRoUser();
    boolean isEnabled();

    /**
     * The market data availability kept for a symbol of a security type; null when none is kept.
     */
    default DataAvailabilityItem getCachedValue(String secType, String symbol) {
        return findUserData(symbol, secType);
    }

    /**
     * The user ticked "don't show again" on the dialog of this name: it is kept among the
     * acknowledged dialogs.
     */
    default boolean isAcknowledged(String dialogName) {
        return hasDialog(dialogName);
    }

    default void acknowledge(String dialogName) {
        addDialogKey(dialogName);
    }

    /**
     * The user turned the alert of this name off ("don't show again"): it is kept among the
     * acknowledged dialogs.
     */
    default void disableAlert(String alertName) {
        acknowledge(alertName);
    }

    default void markDismissed(String alertName) {
        disableAlert(alertName);
    }

    /**
     * The dialog of this name was marked (addDialog) to be shown once.
     */
    default boolean isFlagged(String dialogName) {
        return hasMessage(dialogName);
    }

    /**
     * A personal session token (the read-only user's key) is stored and still valid.
     */
    default boolean hasPersonalKey() {
        TokenStorage pst = getPstStorageView();
        return pst != null && pst.hasValidToken();
    }

    /**
     * The session can drop to read-only access: there is a read-only user with a stored key.
     */
    default boolean isReadOnlyDowngradeAllowed() {
        return hasRoUser() && hasPersonalKey();
    }

    /**
     * Whether the session goes on read-only after an auto-logout (the user's choice, kept in the
     * preferences like the trusted-session choice).
     */
    default BaseClient.BooleanSetting getReadOnlySettings() {
        return new BaseClient.BooleanSetting("RO_AFTER_AUTO_LOGOUT");
    }
}
