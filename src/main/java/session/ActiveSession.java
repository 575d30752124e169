package session;

import app.layout2.LayoutTypes;
import app.quote.QuotePersistentItem;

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
