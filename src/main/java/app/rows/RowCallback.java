package app.rows;

import portfolio.PortfolioRow;

/**
 * Callback notified when a row changes.
 */
public interface RowCallback {
    /**
     * Called when a row's shown data changes, for example after its logo loads.
     */
    void onRowUpdated(PortfolioRow iRow);
}
