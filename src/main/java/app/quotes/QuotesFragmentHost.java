package app.quotes;

import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;

/**
 * The screen that shows a QuotesSubscription's pages: the subscription asks it to show its loading
 * state, to rebuild its pages after the watchlists changed, and to open the watchlist library.
 */
public interface QuotesFragmentHost {
    void showLoading();

    /** The watchlists came: the screen shows its quotes (the classic screen's showLoading does so). */
    default void showQuotes() {
        showLoading();
    }

    void rebuildPages(boolean allRowsPage);

    void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tab);

    /** The cloud sync of the watchlists finished: the pages are rebuilt from what it stored. */
    default void onWatchlistsSynced() {
        rebuildPages(false);
    }
}
