package session;

import app.layout2.LayoutTypes;
import app.logging.StringUtils;
import app.quote.QuotePersistentItem;
import app.quotes2.QuotePage;

import atws.shared.persistent.LocalWatchlist;
import atws.shared.persistent.PersistentStoreBase;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.LayoutManager;

import control.AppType;

import java.util.ArrayList;
import java.util.List;

/**
 * The watchlist side of the logged-in session: the store of the user's pages, the layout key the
 * pages of this app use, and the rules for finding a quote on a page.
 */
public class ActiveSession {

    /** The layout key of the watchlist pages of this app. */
    public static final String context = AppType.impact() ? LayoutTypes.impactWatchlistLayout.getName() : LayoutTypes.watchlistLayout.getName();

    /** The store of the logged-in user, null before the login. */
    public static PersistentStoreBase getPersistentStore() {
        return UserPersistentStorage.getInstance();
    }

    /**
     * True when the list holds the quote: the same contract, or, for a quote known only by symbol,
     * the same symbol on the same listing exchange.
     */
    public static boolean containsQuote(QuotePersistentItem item, List rows) {
        if (item == null || rows == null) {
            return false;
        }
        for (Object row : rows) {
            if (!(row instanceof QuotePersistentItem)) {
                continue;
            }
            QuotePersistentItem quote = (QuotePersistentItem) row;
            if (item.equals(quote)) {
                return true;
            }
            String symbol = item.getSymbol();
            if (symbol != null && symbol.equals(quote.getSymbol())
                    && item.getListingExchange() != null && item.getListingExchange().equals(quote.getListingExchange())) {
                return true;
            }
        }
        return false;
    }

    /** Takes the quote off the watchlist page: every row that containsQuote matches. */
    public static void removeFromWatchlist(QuotePersistentItem item, LocalWatchlist watchlist) {
        List quotes = watchlist.getQuotes();
        for (int i = quotes.size() - 1; i >= 0; i--) {
            if (containsQuote(item, quotes.subList(i, i + 1))) {
                quotes.remove(i);
            }
        }
    }

    /**
     * The stored page that the given one stands for: the one with its id, or, while it has none,
     * the one with its name. Null without a store or without such a page.
     */
    public static LocalWatchlist resolvePage(LocalWatchlist page) {
        PersistentStoreBase store = getPersistentStore();
        if (store == null || page == null) {
            return null;
        }
        for (LocalWatchlist stored : store.quotePages()) {
            boolean same = StringUtils.isNotEmpty(page.getId())
                    ? page.getId().equals(stored.getId())
                    : StringUtils.areEqual(page.getName(), stored.getName());
            if (same) {
                return stored;
            }
        }
        return null;
    }

    public static LocalWatchlist resolveWatchlist(LocalWatchlist watchlist) {
        return resolvePage(watchlist);
    }

    /**
     * Puts the quotes the page lacks on it and stores the pages. Returns how many were added, or
     * -1 (nothing added) when they don't fit in the page.
     */
    public static int addQuotes(LocalWatchlist page, List<QuotePersistentItem> quotes) {
        List rows = page.getQuotes();
        List<QuotePersistentItem> missing = new ArrayList<>();
        for (QuotePersistentItem quote : quotes) {
            if (!containsQuote(quote, rows) && !containsQuote(quote, missing)) {
                missing.add(quote);
            }
        }
        if (rows.size() + missing.size() > QuotePage.maxRows) {
            return -1;
        }
        rows.addAll(missing);
        storePages();
        return missing.size();
    }

    /** Takes the quotes off the page and stores the pages; returns how many rows were removed. */
    public static int removeQuotes(LocalWatchlist page, List<QuotePersistentItem> quotes) {
        int before = page.getQuotes().size();
        for (QuotePersistentItem quote : quotes) {
            removeFromWatchlist(quote, page);
        }
        storePages();
        return before - page.getQuotes().size();
    }

    /**
     * Adds the quote to the stored page, or takes it off when the page has it: TRUE when added,
     * FALSE when removed, null when nothing changed (no such page, or the page is full).
     */
    public static Boolean addItem(QuotePersistentItem item, LocalWatchlist watchlist) {
        LocalWatchlist page = resolvePage(watchlist);
        if (page == null) {
            return null;
        }
        List<QuotePersistentItem> quotes = java.util.Collections.singletonList(item);
        if (containsQuote(item, page.getQuotes())) {
            removeQuotes(page, quotes);
            return Boolean.FALSE;
        }
        return addQuotes(page, quotes) > 0 ? Boolean.TRUE : null;
    }

    private static void storePages() {
        PersistentStoreBase store = getPersistentStore();
        if (store != null) {
            store.setWatchlists(store.quotePages(), null);
        }
    }

    /**
     * The watchlists that come with the app for a region. This build carries none: the region's
     * lists come from the server (WatchlistToCcpStorageMgr.loadRegionDefaultWatchlists).
     */
    public static List<LocalWatchlist> getPredefinedWatchlists(String tag) {
        return new ArrayList<>();
    }

    /** A new login starts without the table layouts of the previous session. */
    public static void clear() {
        LayoutManager.clearLayoutsIfInstalled();
    }
}
