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

        // The counters come under one-letter keys: o (orders) is read into the title, t (trades)
        // into the subtitle, p (option positions) into the change and a (all option positions)
        // into the color.

        public String ordersCount() {
            return getTitle();
        }

        public String tradesCount() {
            return getSubtitle();
        }

        public String optionPositionCount() {
            return getChange();
        }

        public String optionPositionTotal() {
            return getColor();
        }
    }
}
