/*
 * Lists the web apps a config can name, each paired with the code name used in the config's "type"
 * field and in log text. Lookup by code name is a linear scan in declaration order that falls back
 * to UNKNOWN. Code names must stay unique, because the first match wins and a later constant
 * sharing a code name could never be found.
 */
package melneno;

import app.logging.StringUtils;

public enum RestWebAppName {
    /**
     * UNKNOWN has a real code name, so a config type of "unknown" resolves here too.
     */
    UNKNOWN("unknown"),
    DAM_SSO("dam_sso"),
    FUNDAMENTALS("fundamentals"),
    HOMEPAGE("home"),
    NEWS_READER("news-reader"),
    TAX_OPTIMIZER("taxopt"),
    POST_TRADE("posttrade"),
    IMPACT_LENS("impact_dashboard"),
    FIN_LENS("financial_lens"),
    SEARCHABLE_NEWS("searchable_news"),
    PHYSICAL_DELIVERY("physical_delivery"),
    ADS_MANAGER("ad_display"),
    HOT_NEWS("hotnews"),
    TRADE_WORLDWIDE("trade_worldwide"),
    CALENDAR("calendar"),
    CONTACT_US("contact_us2"),
    CARBON_OFFSETS("carbon_offset"),
    TRADING_VIEW("trading_view"),
    TRADING_VIEW2("trading_view2"),
    OPTION_CHAINS("option_chains"),
    OPTION_EXERCISE("option_exercise"),
    OPTION_WIZARD("option_wizard"),
    CES_and_RATING2("feedback"),
    DISCOVER("discover"),
    PERFORMANCE_DETAILS("performance_details"),
    MARKETS("markets"),
    BALANCES("portfolio_balances"),
    OPTION_ANALISYS("option_analysis"),
    OPEN_LOTS("openlots_cp"),
    DISCLOSURES("disclosures"),
    FORECAST_TRADER("forecast_trader"),
    OMNIVEST("omnivest"),
    INVESTMENT_THEMES("knowledge_graph"),
    NEWS4_LIST("news4_list"),
    EXPLORE2("gt_explore"),
    FORECAST_MARKETS_2("gt_forecasttrader"),
    DAOL_DIGITAL_SIGNATURE("daol_digital_signature")
    ;

    private final String m_codeName;

    RestWebAppName(String m_codeName) {
        this.m_codeName = m_codeName;
    }

    /**
     * Returns the value with the given code name, or UNKNOWN if there is none
     */
    public static RestWebAppName byCodeName(String codeName) {
        // values() returns a new array on each call; the enum is small, so the scan is cheap. For
        // example, "home" gives HOMEPAGE, while "homepage" matches nothing and gives UNKNOWN.
        for (RestWebAppName value : RestWebAppName.values()) {
            if (StringUtils.areEqual(value.m_codeName, codeName)) {
                return value;
            }
        }
        return UNKNOWN;
    }

    public String codeName() {
        return m_codeName;
    }
}
