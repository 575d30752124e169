package atws.shared.persistent;

import app.quote.QuotePersistentItem;

import java.util.List;
import java.util.Map;

public interface PersistentStoreBase {
    Map getStoredData();
    void clearEntries();
    QuotePersistentItem getCachedContract(String conid);
    int getSecondFactorSmsDialog();
    List getQuotes();
    boolean isNotLiveUser();
    boolean isSecondFactorEnabled();
    void disableAccount();
    void saveLayouts();
    void saveLogLevel(int logLevel);
    void saveQuotes(List quotes, Runnable onSaveComplete);
    /**
     * The default does nothing, and onSaveComplete is never run unless an implementation overrides
     * this.
     */
    default void runWithProgress (final List whatnotes, final Runnable onSaveComplete) {}
    /**
     * The default does nothing, and onSaveComplete is never run unless an implementation overrides
     * this.
     */
    default void runWithDefaults (final List peepees, final Runnable onSaveComplete) {}
    void runAfterQuotesLoaded (Runnable onQuotesLoaded);
    void setCloseAllPositionsData(Map closeData);
}
