package portfolio;

/**
 * Told when the trade launchpad selects a counters row, or when the selection is dropped.
 */
public interface TradeSelectionListener extends PortfolioListener {
    void onSelected(TradeSelection.CounterState row);

    void onReset(String message);

    @Override
    default void onUpdate(RecentQuotesCounters.CounterState state) {
        if (state != null) {
            onSelected(new TradeSelection.CounterState(state));
        } else {
            onReset(null);
        }
    }

    @Override
    default void onMessage(String message) {
        onReset(message);
    }
}
