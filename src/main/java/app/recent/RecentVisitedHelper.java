/*
 * Configures the recent-records database helper with its table name, key column, size limits and
 * record factory. The default database is at version 5, and subclasses replace it through the
 * three-argument constructor.
 */
package app.recent;

import android.content.Context;

import atws.shared.db.RecentRecordsDbHelper;

import atws.shared.db.ConidSymbolRecord;

/**
 * Helper to access/insert recently visited records.
 */
public class RecentVisitedHelper extends RecentRecordsDbHelper {
    private static final String TABLE_NAME = "recentVisited";
    private static final int VERSION = 5;

    public RecentVisitedHelper(Context context, String dbName, int version) {
        super(context, dbName, version);
    }

    public RecentVisitedHelper(Context context) {
        this(context, "atwsRecentVisited", VERSION);
    }

    @Override
    public String getKeyColumn() {
        return "conidex";
    }

    @Override
    public String getHelperName() {
        return "RecentVisitedHelper";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public int getMaxSize() {
        // The maximum size and the crop target are the same, 12 rows each.
        return 12;
    }

    @Override
    public int getCropToSize() {
        return 12;
    }

    @Override
    public ConidSymbolRecord createRecord(String conid, String conidex, long timeStamp) {
        return new RecentVisitedRecord(conidex, timeStamp);
    }
}
