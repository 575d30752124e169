package portfolio;

/**
 * Told the recent-quotes counters of the trade launchpad, or why there are none.
 */
public interface PortfolioListener {
    void onUpdate(RecentQuotesCounters.CounterState state);

    void onMessage(String message);
}
