/*
 * Maps the generic PortfolioListener callbacks to named ones: an update passes its state to
 * onCountersReceived, and a message passes its text to onCountersFailed.
 */
package portfolio;

/**
 * Told the counters of the trade launchpad.
 */
public interface CountersListener extends PortfolioListener {
    void onCountersReceived(RecentQuotesCounters.CounterState counters);

    void onCountersFailed(String error);

    @Override
    default void onUpdate(RecentQuotesCounters.CounterState state) {
        onCountersReceived(state);
    }

    @Override
    default void onMessage(String message) {
        onCountersFailed(message);
    }
}
