/*
 * Contract for the persistent store. It covers cached quote contracts, watchlist and quote pages
 * with their selected indices, and stored settings maps. It also covers scheduling of tasks around
 * loading and saving. Many write methods take a Runnable that the implementation runs once the
 * save is complete.
 */
package atws.shared.persistent;

import app.quote.QuotePersistentItem;

import java.util.List;
import java.util.Map;

import utils.DirtyTrackingList;

public interface PersistentStoreBase {
    void clearEntries();
    QuotePersistentItem getCachedContract(String conid);
    int getSecondFactorSmsDialog();
    List getQuotes();
    boolean isNotLiveUser();
    void disableAccount();
    void saveLayouts();
    void saveLogLevel(int logLevel);
    void saveQuotes(List quotes, Runnable onSaveComplete);
    /**
     * Both defaults do nothing, so unless an implementation overrides them, onSaveComplete is
     * never run.
     */
    default void runWithProgress (final List whatnotes, final Runnable onSaveComplete) {}
    default void runWithDefaults (final List peepees, final Runnable onSaveComplete) {}
    void runAfterQuotesLoaded (Runnable onQuotesLoaded);
    void setCloseAllPositionsData(Map closeData);

    /** Writes what is held in memory (layouts, sections, changed pages) to the store. */
    void save();
    DirtyTrackingList getWatchlists();
    List<LocalWatchlist> watchlists();
    /** The watchlist pages, without the scanner pages. */
    List<LocalWatchlist> getLocalWatchlists();
    List<LocalWatchlist> quotePages();
    void setWatchlists(List pages, Runnable onSave);
    void storeWatchlists(DirtyTrackingList pages, Runnable onSave);
    void replaceQuotePages(List pages, Runnable onSave);
    void removeQuotePages(List pages, Runnable onSave);
    int getCurrentWatchlistIndex();
    void setCurrentWatchlistIndex(int index);
    void storeCurrentWatchlistIndex(int index);
    int getSelectedIndex();
    void setSelectedIndex(int index);
    QuotePersistentItem findRecord(String conid);
    Map getBrameVikSettings();
    void setBrameVikSettings(Map settings);
    /** Runs the task once the writes queued before it are done. */
    void execute(Runnable task);
    void afterLoaded(Runnable task);
    void whenReady(Runnable task);
}
