/*
 * Receives filter changes; clearing filters defaults to a no-op, so overriding it is optional.
 */
package atws.activity.trades.unlimited;

import atws.activity.trades.filtertrades.FilterTradesViewModel;

public interface UnlimitedTradesListener {
    void onFilterApplied(FilterTradesViewModel.TradeFilter newFilter);
    default void onFiltersCleared(){}
}
