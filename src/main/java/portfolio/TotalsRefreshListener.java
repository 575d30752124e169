package portfolio;

/**
 * Told the trade launchpad counters as one refresh: a message (no counters) refreshes with none.
 */
public interface TotalsRefreshListener extends PortfolioListener {
    void onPortfolioTotalsRefresh(RecentQuotesCounters.CounterState state);

    @Override
    default void onUpdate(RecentQuotesCounters.CounterState state) {
        onPortfolioTotalsRefresh(state);
    }

    @Override
    default void onMessage(String message) {
        onPortfolioTotalsRefresh(null);
    }
}
