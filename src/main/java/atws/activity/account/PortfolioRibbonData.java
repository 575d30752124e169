package atws.activity.account;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import atws.app.R;

import portfolio.PartitionAllocationDataAdapter;

import resources.StringResources;

/**
 * The account metrics that the portfolio ribbon can show. Static metrics (net liquidation, the P&L
 * and funds on hold) always have their place; the others are shown in the order and visibility
 * that the user chose (see StorageDefaults).
 */
public enum PortfolioRibbonData {
    NET_LIQUIDATION("NLV", R.string.NET_LIQUIDATION, PartitionAllocationDataAdapter.NET_LIQUIDATION, true, true),
    UNFORMATTED_NET_LIQUIDATION("UNLV", R.string.NET_LIQUIDATION, PartitionAllocationDataAdapter.UNFORMATTED_NET_LIQUIDATION, true, false),
    DAILY_PNL("DPNL", R.string.DAILY_P_L, PartitionAllocationDataAdapter.DAILY_PNL, true, true),
    DAILY_PNL_PCT("DPNLP", R.string.DAILY_PNL_PERCENT, PartitionAllocationDataAdapter.DAILY_PNL_PCT, true, false),
    UNREALIZED_PNL("UPNL", R.string.UNRLEALIZED_P_L, PartitionAllocationDataAdapter.UNREALIZED_PNL, true, true),
    REALIZED_PNL("RPNL", R.string.REALIZED_PNL, PartitionAllocationDataAdapter.REALIZED_PNL, true, true),
    FUNDS_ON_HOLD("FOH", R.string.FUNDS_ON_HOLD, PartitionAllocationDataAdapter.FUNDS_ON_HOLD, true, false),
    MARKET_VALUE("MV", R.string.MARKET_VALUE, PartitionAllocationDataAdapter.MARKET_VALUE, false, false),
    MAINTENANCE_MARGIN("MM", R.string.MAINTENANCE_MARGIN, PartitionAllocationDataAdapter.MAINTENANCE_MARGIN, false, false),
    EXCESS_LIQUIDITY("EL", R.string.EXCESS_LIQUIDITY, PartitionAllocationDataAdapter.EXCESS_LIQUIDITY, false, false),
    BUYING_POWER("BP", R.string.BUYING_POWER, PartitionAllocationDataAdapter.BUYING_POWER, false, false),
    SMA("SMA", R.string.SMA, PartitionAllocationDataAdapter.SMA, false, false),
    DELTA("DELTA", R.string.DELTA, PartitionAllocationDataAdapter.DELTA, false, false),
    THETA("THETA", R.string.THETA, PartitionAllocationDataAdapter.THETA, false, false),
    VEGA("VEGA", R.string.VEGA, PartitionAllocationDataAdapter.VEGA, false, false);

    private static final Collection<PortfolioRibbonData> ALL = Collections.unmodifiableList(Arrays.asList(values()));

    private final String id;
    private final int labelResId;
    private final PartitionAllocationDataAdapter partitionAllocationDataAdapter;
    private final boolean isStatic;
    private final boolean visibleWhenEmpty;

    PortfolioRibbonData(String id, int labelResId, PartitionAllocationDataAdapter adapter, boolean isStatic, boolean visibleWhenEmpty) {
        this.id = id;
        this.labelResId = labelResId;
        this.partitionAllocationDataAdapter = adapter;
        this.isStatic = isStatic;
        this.visibleWhenEmpty = visibleWhenEmpty;
    }

    /**
     * The key of the metric in the stored order and visibility of the ribbon.
     */
    public String getId() {
        return id;
    }

    public String getLabel() {
        return StringResources.getString(labelResId);
    }

    public PartitionAllocationDataAdapter getPartitionAllocationDataAdapter() {
        return partitionAllocationDataAdapter;
    }

    public boolean isStatic() {
        return isStatic;
    }

    /**
     * Whether the metric keeps its place while the server sends no value for it.
     */
    public boolean visibleWhenValueIsEmpty() {
        return visibleWhenEmpty;
    }

    public static Collection<PortfolioRibbonData> all() {
        return ALL;
    }
}
