/*
 * Keeps recent event-contract markets, keyed by symbol, in its own version 1 database with
 * RecentVisitedHelper's table and limits, and announces changes under its own action.
 */
package app.recent;

import android.content.Context;

/**
 * Helper to access/insert recently visited ec markets.
 */
public class RecentMarketsHelper extends RecentVisitedHelper {
    public RecentMarketsHelper(Context context) {
        super(context, "ecMarketsRecentVisited", 1);
    }

    @Override
    public String getHelperName() {
        return "ECMarketRecentVisitedHelper";
    }

    @Override
    public String getUpdateAction() {
        return "ecRecentMarketsListUpdated";
    }
}
