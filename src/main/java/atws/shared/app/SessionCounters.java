package atws.shared.app;

import fyi.TradePageCounterAdapter;

/**
 * The counters of the session (BaseClient.getCounters()), read by the badges of the header and the
 * navigation menu.
 */
public class SessionCounters {
    private final TradePageCounterAdapter m_fyiCounter;

    public SessionCounters(TradePageCounterAdapter fyiCounter) {
        m_fyiCounter = fyiCounter;
    }

    /** The FYI notifications counter, which tells the unread count (getFyiState()). */
    public TradePageCounterAdapter inNutshellFyiCounterHandler() {
        return m_fyiCounter;
    }
}
