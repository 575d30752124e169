/*
 * Callers pass a mode and a query, and each search call ends in exactly one callback. Only
 * WATCHLIST does real matching: it compares the query as a prefix against each row on every
 * watchlist page and stops at the first hit. The other listed modes report results without looking
 * at the query.
 */
package atws.activity.selectcontract;

import app.logging.StringUtils;
import app.quote.QuotePersistentItem;
import app.quotes2.QuotePage;
import app.quotes2.QuotesPageTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Performs lightweight search in current mode (without calling server)
 */
public class LightweightSearcher {

    public interface SearchResultCallback {
        void onResult(boolean hasResults);
    }

    public enum SearchMode {
        WATCHLIST,
        PORTFOLIO,
        PARTITIONED_PORTFOLIO,
        CALENDAR
    }

    public final SearchResultCallback callback;

    public LightweightSearcher(SearchResultCallback callback) {
        this.callback = callback;
    }

    public void search(SearchMode mode, String query) {
        switch (mode) {
            case WATCHLIST:
                // Trimmed before the blank check, so a query of only spaces such as "  " reports
                // false; upper-casing comes after.
                String queryUpper = query.trim();
                if (queryUpper.length() == 0) {
                    callback.onResult(false);
                    return;
                }
                queryUpper = queryUpper.toUpperCase();

                QuotesPageTracker tracker = new QuotesPageTracker("WATCHLIST");
                List<QuotePage> pages = tracker.getPages();

                for (QuotePage page : pages) {
                    CopyOnWriteArrayList<QuotePersistentItem> rows = page.getRows();
                    for (QuotePersistentItem row : rows) {
                        String description = row.getDescription1();
                        // Case-insensitive prefix match. For example, "ib" becomes "IB" and
                        // matches symbol "IBM". A null underlying or symbol is treated as empty,
                        // which never matches a query that is not blank.
                        if ((StringUtils.isNotEmpty(description) && description.toUpperCase().startsWith(queryUpper))
                                || StringUtils.nullToEmpty(row.getUnderlying()).toUpperCase().startsWith(queryUpper)
                                || StringUtils.nullToEmpty(row.getSymbol()).toUpperCase().startsWith(queryUpper)) {
                            callback.onResult(true);
                            return;
                        }
                    }
                }
                // Reached only when no row on any page matched.
                callback.onResult(false);
                break;
            case PORTFOLIO:
            case PARTITIONED_PORTFOLIO:
            case CALENDAR:
                callback.onResult(true);
                break;
            default:
                callback.onResult(false);
                break;
        }
    }
}
