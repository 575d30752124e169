/*
 * Keeps recent event-contract strikes, keyed by conid string, in its own version 1 database with
 * RecentVisitedHelper's table and limits, and announces changes under its own action.
 */
package app.recent;

import android.content.Context;

/**
 * Helper to access/insert recently visited ec strikes.
 */
public class RecentStrikesHelper extends RecentVisitedHelper {
    public RecentStrikesHelper(Context context) {
        super(context, "ecStrikesRecentVisited", 1);
    }

    @Override
    public String getHelperName() {
        return "ECStrikesRecentVisitedHelper";
    }

    @Override
    public String getUpdateAction() {
        return "ecRecentContractsListUpdated";
    }
}
