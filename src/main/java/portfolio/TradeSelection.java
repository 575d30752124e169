package portfolio;

/**
 * The counters row that the trade launchpad selects in the portfolio.
 */
public final class TradeSelection {

    private TradeSelection() {
    }

    /** The selected counters row. */
    public static class CounterState extends RecentQuotesCounters.CounterState {

        public CounterState(RecentQuotesCounters.CounterState state) {
            super(state.getTitle(), state.getSubtitle(), state.getLast(), state.getChange(), state.isActive(),
                    state.getPercent(), state.getColor());
        }
    }
}
