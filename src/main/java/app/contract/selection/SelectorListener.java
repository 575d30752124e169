/*
 * Callbacks for a contract selection flow: symbol changes and searches, loaded contracts,
 * watchlist quick-add requests and results, cancel, clear, refresh, and the final chosen
 * ContractSelectedParcelable.
 */
package app.contract.selection;

import contract.ContractSelector;

import java.util.List;

public interface SelectorListener {
   void onSymbolChanged(String symbol);

   void onWatchlistAddRequested(List decorations, ContractSelector.QuickAddToWatchlist watchlistArg);

   void onContractsLoaded(String symbol, String conId, List wrappers, List decorations, String msg);

   void onCancel();

   void onClear();

   void onRefresh();

   void onSymbolSearch(String symbol, String searchText);

   void onQuickAddResult(ContractSelector.QuickAddToWatchlist watchlistArg);

   void onContractSelected(ContractSelectedParcelable contract);
}
