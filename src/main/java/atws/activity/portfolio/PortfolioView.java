/*
 * Host contract for a portfolio table view: subscription key and handle, empty state, position
 * actions, row clicks and position count. By default onRowClick forwards to onPortfolioRowClick,
 * so implementers only override the latter.
 */
package atws.activity.portfolio;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.ViewHost;

import app.model.ColumnItem;

public interface PortfolioView extends ViewHost {
    PortfolioSubscriptionHandle getPageHandle();

    void setEmptyState(boolean isRefreshing);

    void onPositionAction(portfolio.Position selected);

    void onPortfolioRowClick(int position, ColumnItem row, portfolio.Position pRowItem);

    /** The same row click under the name the list adapters use. */
    default void onRowClick(int position, ColumnItem row, portfolio.Position pRowItem) {
        onPortfolioRowClick(position, row, pRowItem);
    }

    BaseSubscription.SubscriptionKey getSubscriptionKey();

    int getPositionCount();
}
