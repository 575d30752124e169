package app.rows;

import atws.shared.ui.table.BaseTableModel;

/**
 * Common interface for portfolio manager activity specific functionality.
 */
public interface RowHost extends RowCallback {
    /**
     * Update controls appearance with value changed, replenish etc.
     */
    void onPortfolioApplied();

    /**
     * Called when portfolio sort order is changed.
     */
    void postDeferred(Runnable iOnIdleSortRequested);

    /**
     * To tell activity to requery.
     */
    void post(Runnable iRequeryCallback);

    /**
     * Get table model.
     */
    BaseTableModel getTableModel();

    /** Runs the action once the rows laid out now are in place (posted after the current pass). */
    default void runAfterLayout(Runnable action) {
        post(action);
    }
}
