/*
 * Drives the swipe-to-refresh header hint for the portfolio list around sorting. onDataChanged
 * only raises needsRefresh. onSortDone marks a sort as requested and shows the header. If a sort
 * is pending in ConfigStorage and data changed since the last sort, it shows the SORT_REFRESHED
 * hint and schedules resetHintOnUiThread after 2000 ms. In every case it then stops refreshing and
 * clears needsRefresh. resetHint clears the pending sort flag in ConfigStorage and restores the
 * pull-down hint, but only while getActivity8 returns an activity.
 */
package atws.activity.portfolio;

import resources.StringResources;

import android.app.Activity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.app.R;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;

import refresh.SwipeRefreshController;

import utils.TimerThread;

public abstract class PortfolioRefreshController extends SwipeRefreshController {

    public String refreshHint;
    public boolean sortRequested;
    public boolean needsRefresh;

    public PortfolioRefreshController(final OneWayScrollPaceableRecyclerView paceableRecyclerView, final SwipeRefreshLayout swipeLayout) {
        super(paceableRecyclerView, swipeLayout);
        refreshHint = StringResources.getString(R.string.PULL_DOWN_TO_REFRESH_SORT);
    }

    @Override
    public void onDataChanged() {
        needsRefresh = true;
    }

    public abstract Activity getActivity8();

    public String getRefreshHint() {
        return refreshHint;
    }

    public final void resetHint() {
        // Without an activity nothing is reset, so the pending sort flag and the current hint both
        // stay as they are.
        if (getActivity8() != null) {
            clearSortSetting();
            refreshHint = StringResources.getString(R.string.PULL_DOWN_TO_REFRESH_SORT);
        }
    }

    public final void resetHintOnUiThread() {
        if (getActivity8() != null) {
            // The reset updates the header, so it is posted to the activity's UI thread; the timer
            // started in onSortDone comes through here.
            getActivity8().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetHint();
                }
            });
        }
    }

    public void clearSortSetting() {
        ConfigStorage.INSTANCE.setSortPending(false);
        updateHeader();
    }

    public void onSortDone() {
        sortRequested = true;
        setHeaderVisible(true);
        // Both conditions must hold. For example, a sort with no data change since the last one
        // leaves the hint unchanged and only stops the refresh spinner.
        if (isSortRefreshable() && needsRefresh) {
            refreshHint = StringResources.getString(R.string.SORT_REFRESHED);
            updateHeader();
            TimerThread.startOnce("hide banner", 2000L, new Runnable() {
                @Override
                public void run() {
                    resetHintOnUiThread();
                }
            });
        }
        stopRefreshing();
        // Cleared after the check, so the next sort shows SORT_REFRESHED only if onDataChanged
        // runs again in between.
        needsRefresh = false;
    }

    public boolean isSortRefreshable() {
        return sortRequested && ConfigStorage.INSTANCE.isSortPending();
    }
}
