/*
 * A quotes table row whose key is the item's unique id and whose selection flag is kept in
 * _expanded. For a hidden row, the description comes from the row type applied to the item's
 * hidden-row description; other rows use the normal quote description.
 */
package app.watchlist;

import app.contracts.SecurityType;
import app.quote.QuotePersistentItem;
import app.quotes2.QuotesTableRow;
import app.table2.KeyedRow;

import ccpcloud.WatchlistStorageMessage;

/**
 * HiddenWatchlist container.
 */
public class HiddenWatchlistRow extends QuotesTableRow implements KeyedRow {

    public boolean _expanded;

    public HiddenWatchlistRow(QuotePersistentItem item, boolean selected) {
        super(item);
        // The selected flag given at construction sets the initial expansion state.
        _expanded = selected;
    }

    @Override
    public void setSelected(boolean s) {
        _expanded = s;
    }

    @Override
    public boolean isSelected() {
        return _expanded;
    }

    /**
     * Hidden rows always qualify; other rows are checked by their security type.
     */
    public boolean isTradable(){
        boolean isHidden = persistentItem().getRowType().isHidden();
        if (isHidden) {
            return true;
        } else {
            // The code from secType() is mapped with SecurityType.fromCode, and the isExcluded
            // result for that type is returned as it is.
            return SecurityType.isExcluded(SecurityType.fromCode(secType()));
        }
    }

    @Override
    public String getKey() {
        return persistentItem().getUniqueId();
    }

    @Override
    public String description(boolean bidAskSeparately) {
        QuotePersistentItem pi = persistentItem();
        WatchlistStorageMessage.WatchlistRowType rowType = pi.getRowType();
        if (rowType.isHidden()) {
            return rowType.createDescription(pi.getHiddenRowDescription());
        } else {
            return super.description(bidAskSeparately);
        }
    }
}
