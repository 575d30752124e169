/*
 * Base for regular portfolio pages, which use the standard portfolio row layout. It caches the
 * number of rows the viewport holds and shifts expanded-row ids by one. It also tests whether a
 * swipe passed a 20% threshold and stores the sort order together with the first visible row.
 * ColumnScrollListener does for RecyclerView scrolling what ScrollListener does for list
 * scrolling, calling onPageScrolled once scrolling settles.
 */
package atws.activity.portfolio;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowLayout;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;

public abstract class BaseRegularPortfolioFragment<BPFS extends BasePortfolioFragmentSubscription> extends BasePortfolioFragment<BPFS> {

    /**
     * Cached viewport row count. 0 means it has not been computed yet.
     */
    public int visibleColumns = 0;

    @Override
    public RowLayout createTableModel() {
        return LayoutManager.getPortfolioLayout();
    }

    @Override
    public int getPositionCount() {
        // The count is recomputed on every call while the cached value is under 12 and kept once
        // it reaches 12. For example, 0 becomes a computed 15, which then stays.
        if (visibleColumns < 12) {
            visibleColumns = BaseUIUtil.calcPortfolioViewportRows(ScreenMetrics.getMaxDimensionExcludingIme(getContext(), true), true);
        }
        return visibleColumns;
    }

    @Override
    public void setExpanded(int orderId) {
        // Adds one to the id, so an id of 3 reaches the base class as 4.
        final int extraRow = 1;
        super.setExpanded(orderId + extraRow);
    }

    public abstract PortfolioTableBase getPortfolioPresenter();

    public boolean isSwipeThresholdReached(int uptodate, int current) {
        int diff = Math.abs(uptodate - current);
        // True only when uptodate is positive and the difference exceeds 20% of it. For example,
        // 50 and 38 differ by 12, which is more than 10, giving true. 50 and 42 differ by 8,
        // giving false, and an uptodate of 0 always gives false.
        return uptodate > 0 && diff > uptodate * 0.2;
    }

    @Override
    public void setEmptyState(final boolean state) {
        // Requires the list to use a FixedColumnTableLayoutManager, as setupRecyclerView sets up,
        // or the cast fails. The first visible row is stored with the sort state.
        int currentPosition = ((FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager()).getFirstVisibleRow();
        getPortfolioPresenter().getModel().setSortOrder(currentPosition, state);
    }

    public class ColumnScrollListener extends RecyclerView.OnScrollListener {
        public int scrollState;
        public boolean scrolledPending;

        /**
         * False means notifications flow, the opposite of ScrollListener's starting value.
         */
        public boolean scrollEnabled = false;

        private void notifyScrolledColumn(RecyclerView recyclerView) {
            // Reports one less than the first visible row, so row 5 is reported as position 4.
            int currentPosition = ((FixedColumnTableLayoutManager) recyclerView.getLayoutManager()).getFirstVisibleRow() - 1;
            onPageScrolled(currentPosition);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int m_scrollState) {
            scrollState = m_scrollState;
            if (scrolledPending && m_scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                scrolledPending = false;
                notifyScrolledColumn(recyclerView);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (scrollEnabled) {
                return;
            }

            // While the list is settling after a fling only a pending mark is set.
            // onScrollStateChanged reports once the state becomes idle.
            if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                scrolledPending = true;
                return;
            }
            scrolledPending = false;
            notifyScrolledColumn(recyclerView);
        }
    }
}
