/*
 * Base portfolio table with two hooks. setExpandedAsync posts an empty-state change to the UI
 * thread for the table's PortfolioView. The viewport listener moves the live area of the
 * controller's portfolio of this table's type. getModel casts the table model to
 * PortfolioModelBase.
 */
package atws.activity.portfolio;

import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.ViewHost;

import control.Control;

import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

public abstract class PortfolioTableBase extends BasePortfolioTable {

    public PortfolioTableBase(ViewHost viewHost, ZalbeVioType zalbeVioType, BaseTableModel baseTableModel, int layout, int headerLayout, int cellLayout, RowLayout rowLayout) {
        super(viewHost, zalbeVioType, baseTableModel, layout,headerLayout, cellLayout,rowLayout);
    }

    private PortfolioView getTableModel2() {
        return (PortfolioView) getTableContext();
    }

    private void applyExpanded(boolean z) {
        // The context is checked when the posted task runs, so a table with no context by then is
        // left alone. The flag is passed on as the empty state.
        if (getTableContext() != null) {
            getTableModel2().setEmptyState(z);
        }
    }

    public void setExpandedAsync(final boolean z) {
        final PortfolioTableBase portfolioTableBase = this;
        postToUiThread(() -> portfolioTableBase.applyExpanded(z));
    }

    public PortfolioModelBase getModel() {
        return (PortfolioModelBase) getTableModel();
    }

    /** Told the first row the table shows, so the portfolio keeps that area live. */
    public interface ViewportListener {
        void onViewportPositionChanged(int position, boolean forced);
    }

    /** Moves the live area of this table's portfolio to the shown rows. */
    public ViewportListener getViewportListener() {
        return (position, forced) -> {
            // The portfolio is looked up on every call by this table's portfolioType. If there is
            // none, the viewport change is dropped.
            ZalbeVio portfolio = Control.getInstance().getPortfolio(portfolioType);
            if (portfolio != null) {
                portfolio.setViewport(position, forced);
            }
        };
    }
}
