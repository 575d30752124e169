/*
 * Maps each portfolio page to a short, distinct symbol code and back again.
 */
package atws.activity.portfolio;

import app.logging.StringUtils;

public enum PortfolioPageNames {
    POSITIONS("P"),
    OPTIONS("O"),
    ORDERS("OR"),
    TRADES("T"),
    IMPACT_LENS("I"),
    FIN_LENS("F"),
    BALANCES("B"),
    NEWS("N"),
    RECURRING("R")
    ;
    private final String m_symbol;

    PortfolioPageNames(String symbol) {
        m_symbol = symbol;
    }

    /**
     * Linear scan using StringUtils.isEqual; for example, "OR" gives ORDERS, and a symbol that
     * matches nothing gives null.
     */
    public static PortfolioPageNames bySymbol(String symbol) {
        for (PortfolioPageNames portfolioPageNames : values()) {
            if (StringUtils.isEqual(symbol, portfolioPageNames.m_symbol)) return portfolioPageNames;
        }
        return null;
    }

    public String  symbol() { return m_symbol; }
}
