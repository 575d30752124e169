/*
 * A list row for one stored watchlist page, keyed by the page id or, when the id is empty, by the
 * page name. getTitle labels watchlist pages with a count of their visible rows, and labels every
 * other page type as a screener.
 */
package app.watchlist;

import resources.StringResources;

import app.logging.StringUtils;
import app.model.ListItem;
import quotes.QuotesAdapter;
import app.table2.KeyedRow;

import atws.app.R;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.persistent.LocalWatchlist;
import atws.shared.util.BaseUIUtil;

import java.util.List;

public class WatchlistRow extends ListItem implements KeyedRow {

    public LocalWatchlist quotePage;
    public boolean selected;

    /**
     * These labels are looked up once when the class loads, so they keep the strings resolved at
     * that moment.
     */
    public static final String DEFAULT_NAME = StringResources.getString(R.string.NONAME);
    public static final String CONTRACTS_LABEL = StringResources.getString(R.string.CONTRACTS);
    public static final String SCREENER_LABEL = StringResources.getString(R.string.SCREENER);
    public static final String WATCHLIST_LABEL = StringResources.getString(R.string.WATCHLIST);

    public WatchlistRow(LocalWatchlist quotePage, boolean isSelected) {
        super();
        this.quotePage = quotePage;
        selected = isSelected;
    }

    @Override
    public String getKey() {
        return StringUtils.isNotEmpty(quotePage.getId()) ? quotePage.getId() : quotePage.getName();
    }

    public String getNameOrKey() {
        // An empty or null name falls back to DEFAULT_NAME.
        return (StringUtils.isNotEmpty(quotePage.getName()) ? quotePage.getName() : DEFAULT_NAME);
    }

    public String getTitle() {
        if (quotePage.getPageType() == QuotePageType.WATCHLIST) {
            // Only rows passing VISIBLE_FILTER are counted; with 3 visible rows the title is
            // WATCHLIST_LABEL + " (3 " + CONTRACTS_LABEL + ")".
            List visible = BaseUIUtil.filterList(quotePage.getRows(), QuotesAdapter.VISIBLE_FILTER);
            return WATCHLIST_LABEL + " (" + visible.size() + " " + CONTRACTS_LABEL + ")";
        } else {
            return SCREENER_LABEL;
        }
    }

    public LocalWatchlist getQuotePage() {
        return quotePage;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean s) {
        selected = s;
    }
}
