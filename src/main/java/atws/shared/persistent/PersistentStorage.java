package atws.shared.persistent;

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
}
