package rows;

import app.quotes2.QuotesTableRow;

/**
 * The watchlist's notice row: it holds no instrument, is not selectable and takes no part in
 * editing.
 */
public class NotificationRow extends QuotesTableRow {

    public NotificationRow() {
        super(null);
    }

    @Override
    public String getSymbol() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
