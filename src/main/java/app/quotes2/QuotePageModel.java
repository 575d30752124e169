/*
 * Describes a quote page data model: its items, loaded state, loading toggle, storage listener and
 * QuotesPageTracker host.
 */
package app.quotes2;

import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;

import java.util.List;

public interface QuotePageModel {
    WatchlistToCcpStorageMgr.WatchlistListener getStorageManager();

    boolean isLoaded();

    List getItems();

    void setLoading(boolean loading);

    QuotesPageTracker getHostFragment();
}
