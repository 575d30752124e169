package portfolio;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Portfolio total values by their field code, and the codes that each screen asks the totals for.
 */
public enum PartitionAllocationDataAdapter {
    NET_LIQUIDATION("nl"),
    DAILY_PNL("dpl"),
    DAILY_PNL_PCT("dplp"),
    UNREALIZED_PNL("upl"),
    UNREALIZED_PNL_PCT("uplp"),
    UNFORMATTED_DAILY_PNL("udpl"),
    UNFORMATTED_NET_LIQUIDATION("unl"),
    REALIZED_PNL("rpl"),
    MARKET_VALUE("mv"),
    MAINTENANCE_MARGIN("mm"),
    EXCESS_LIQUIDITY("el"),
    BUYING_POWER("bp"),
    SMA("sma"),
    DELTA("dlt"),
    THETA("tht"),
    VEGA("vga"),
    FUNDS_ON_HOLD("foh");

    /** The totals of the account menu's summary (AccountMenuNavItem): net liquidation, buying power, total cash, daily P&L and funds on hold. */
    public static final List<String> ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS = Collections.unmodifiableList(Arrays.asList(
            NET_LIQUIDATION.flag, BUYING_POWER.flag, "TotalCashValue", DAILY_PNL.flag, FUNDS_ON_HOLD.flag));
    /** The daily P&L of the order condition cells. */
    public static final List<String> ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS = Collections.unmodifiableList(Arrays.asList(
            UNFORMATTED_DAILY_PNL.flag, DAILY_PNL_PCT.flag));
    /** The totals of the trade launchpad. */
    public static final List<String> ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS = Collections.unmodifiableList(Arrays.asList(
            NET_LIQUIDATION.flag, DAILY_PNL.flag, DAILY_PNL_PCT.flag, "af"));

    private final String flag;

    PartitionAllocationDataAdapter(String flag) {
        this.flag = flag;
    }

    public String flag() {
        return flag;
    }

    /** The value of this field in the totals, or null. */
    public String data(AccountSummaryData data) {
        return data != null ? data.get(flag) : null;
    }
}
