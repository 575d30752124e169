/*
 * Base table model for portfolio pages that keeps a ZalbeVioLogic in portfolioData and turns table
 * events into calls on it. Showing the table resubscribes. Hiding it, or setting a null listener,
 * clears the data. Scroll and sort-order calls both become viewport moves, and onSorted restores
 * the header's sort state in a posted task. The lifecycle methods use portfolioData without a null
 * check, so a subclass must call setData before any of them runs.
 */
package atws.activity.portfolio;

import atws.activity.base.BaseActivity;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.TableCallbacks;

import app.rows.RowPresenter;

import app.portfolio.base.ZalbeVioLogic;

public abstract class PortfolioModelBase extends PortfolioQueuedTable implements RowPresenter {
    public ZalbeVioLogic portfolioData;

    public PortfolioModelBase(BasePortfolioTable basePortfolioTable) {
        super(basePortfolioTable);
    }

    @Override
    public void onDetached() {
        BaseActivity.initNavigationHost();
    }

    @Override
    public void onShow() {
        portfolioData.resubscribe();
    }

    @Override
    public void onHide() {
        // The base hide runs first, then the loaded data is dropped.
        super.onHide();
        portfolioData.clearData();
    }

    @Override
    public void setListener(TableCallbacks table) {
        super.setListener(table);
        // A null listener means no table is attached, so the data is cleared as it is on hide.
        if (table == null) {
            portfolioData.clearData();
        }
    }

    @Override
    public void onForceViewportMove(boolean z) {
        // The host table is cast to PortfolioTableBase, so another host type throws
        // ClassCastException. With no host, the call is ignored.
        PortfolioTableBase view = (PortfolioTableBase) getHostTable();
        if (view != null) {
            view.setExpandedAsync(z);
        }
    }

    @Override
    public BaseTableModel getTable() {
        return this;
    }

    /** The list shows rows from this position on: the portfolio moves its live rows there. */
    public void scrollToPosition(int position, boolean force) {
        portfolioData.setViewportPosition(position, force);
    }

    public ZalbeVioLogic getData() {
        return portfolioData;
    }

    public void setData(ZalbeVioLogic portfolioData) {
        this.portfolioData = portfolioData;
    }

    /**
     * This makes the same viewport call as scrollToPosition, with orderId as the position and
     * isAscending as the force flag.
     */
    public void setSortOrder(int orderId, boolean isAscending) {
        portfolioData.setViewportPosition(orderId, isAscending);
    }

    public void enableSnapshot() {
        getData().reloadPortfolio(true);
    }

    public void requestRefresh() {
        getData().refreshColumns();
    }

    @Override
    public void selectRow(String key, int index) {
        showMessage(key, index);
    }

    @Override
    public void clearSelection() {
        collapse();
    }

    /** The portfolio was sorted: the header shows the stored sort column again. */
    @Override
    public void onSorted() {
        // The restore runs later in a posted task. It checks the listener at that moment and acts
        // only if it is a BasePortfolioTable.
        post(() -> {
            TableCallbacks table = getListener();
            if (table instanceof BasePortfolioTable) {
                ((BasePortfolioTable) table).restoreSortState();
            }
        });
    }
}
