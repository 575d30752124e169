/*
 * Lists the explore queries, each pairing a short code with the action name used to request it.
 */
package atws.impact.explore;

public enum ExploreTopDialects {
    TOP_MARKET_MOVERS("M", "get_top_market_movers"),
    IPOS("I", "get_ipos"),
    TOP_ESG("E", "get_top_esg"),
    SCANNER_FILTERS_STOCKS("SEM", "get_stock_scanner_meta"),
    MOST_ACTIVE_OPTIONS("O", "get_top_us_options"),
    TOP_TRADE_VOLUME("V", "get_top_trade_volume");
    private final String m_actionName;
    private final String m_messageSubType;

    ExploreTopDialects(String codeName, String actionName) {
        // The first constructor argument is stored as the message subtype but exposed through
        // codeName(), so both names refer to the same value.
        m_messageSubType = codeName;
        m_actionName = actionName;

    }

    public String actionName() {
        return m_actionName;
    }

    public String codeName() {
        return m_messageSubType;
    }
}
