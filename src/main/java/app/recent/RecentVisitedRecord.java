/*
 * Stores a recent-visit entry by conidEx and timestamp, and getSymbol returns that conidEx.
 */
package app.recent;

import atws.shared.db.ConidSymbolRecord;

public class RecentVisitedRecord extends ConidSymbolRecord {
    public RecentVisitedRecord(String conidEx, long date) {
        super("", conidEx, date);
    }

    @Override
    public String getSymbol() {
        return getConidEx();
    }
}
