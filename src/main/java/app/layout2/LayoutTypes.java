/*
 * Defines the app's table row layouts as static LayoutType constants. Each is an anonymous
 * subclass whose createRowLayout(name) assembles its column lists on each call and wraps them in a
 * RowLayout. Three RowLayout argument shapes appear. One takes an OrderSubscription plus two
 * lists, one takes a single column object plus two lists, and one takes three lists. Column widths
 * come from integer resources read during each call or from literal numbers, and some column sets
 * depend on Client.getInstance2() or AppType.hsbc() switches. The layout name is passed through
 * unchanged, made unique with LayoutManager.uniqueLayoutName, or replaced by a fixed string that
 * is then made unique, which discards the caller's name.
 */
package app.layout2;

import app.attrs.Client;
import app.contractdetails.MelroViaSymbolTextCell;
import app.contractsearch.RecentContractSymbolColumn;
import app.contractsearch.DescriptionColumn;
import app.dividends.DeclarationDateColumn;
import app.dividends.DividendAmountColumn;
import app.dividends.ExDividendDateColumn;
import app.impact.columns.ImpactChangeColumn;
import app.impact.columns.ImpactNameColumn;
import app.impact.columns.LastPriceColumn;
import app.impact.columns.SymbolColumn;
import app.impact.table.ImpactContractColumn;
import app.impact.table.ImpactEffectColumn;
import app.impact.table.ImpactExchangeColumn;
import app.impact.table.ImpactHeaderLayout;
import app.impact.table.ImpactSymbolColumn;
import app.impact.table.ImpactWatchlistColumn;
import app.impact.table.PriceChangeColumn;
import app.impact.volume.ImpliedVolatilityRankColumn;
import app.impact.volume.OptionVolumeAverageColumn;
import app.layout.RecurringInvestmentColumn;
import app.logging.StringUtils;
import app.pairs.ImpactRowRenderer;
import app.quotes.GrayTextRenderer;
import app.quotes.OrderSubscription;
import resources.StringResources;
import app.ui.select.MarketCapPeColumn;
import app.ui.select.PriceColumn;
import app.ui.select.SelectColumn;

import atws.activity.contractdetails2.MelroViaSymbolColumn;
import atws.activity.exercise.OptionExerciseDescriptionColumn;
import atws.activity.exercise.OptionExerciseSymbolColumn;
import atws.activity.portfolio.PortfolioCashTable;
import atws.activity.portfolio.PortfolioLastColumn;
import atws.activity.portfolio.PortfolioLastSizeColumn;
import atws.activity.portfolio.PortfolioOrderColumn;
import atws.activity.portfolio.PortfolioSymbolColumn;
import atws.activity.trades.AvgPriceColumn;
import atws.activity.trades.CommissionColumn;
import atws.activity.trades.CommissionColumn2;
import atws.activity.trades.ExchangeColumn;
import atws.activity.trades.QuantityColumn;
import atws.activity.trades.TimeColumn;
import atws.activity.trades.TradeAmountPnlColumn;
import atws.activity.trades.TradeDetailsColumn;
import atws.activity.trades.TradesAdapter;
import atws.activity.trades.unlimited.restore.AccountColumn;
import atws.activity.trades.unlimited.restore.DateColumn;
import atws.activity.trades.unlimited.restore.FillPriceSecondaryColumn;
import atws.activity.trades.unlimited.restore.PAndLColumn;
import atws.activity.trades.unlimited.restore.PAndLPrimaryColumn;
import atws.activity.trades.unlimited.restore.PAndLSecondaryColumn;
import atws.activity.trades.unlimited.restore.TradeColumn;
import atws.activity.trades.unlimited.restore.TradeSecondaryColumn;
import atws.activity.trades.unlimited.restore.TradesMessageColumn;

import atws.app.R;

import atws.impact.options.AskPriceColumn;
import atws.impact.options.AskSizeColumn;
import atws.impact.options.BidSizeColumn;
import atws.impact.options.BreakEvenColumn;
import atws.impact.options.ExerciseColumn;
import atws.impact.options.ImpactOptionLastColumn;
import atws.impact.options.StrikePriceColumn;
import atws.impact.options.ImpliedVolatilityColumn;
import atws.impact.options.VolumeOpenInterestColumn;

import atws.shared.activity.jaltavio.OrdersFillQtyColumn;
import atws.shared.ui.table.AskColumn;
import atws.shared.ui.table.BidIdColumn;
import atws.shared.ui.table.ChangePercentColumn;
import atws.shared.ui.table.ChangePriceColumn;
import atws.shared.ui.table.DailyPnlColumn;
import atws.shared.ui.table.GreekColumn;
import atws.shared.ui.table.LastColumn;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.PositionColumn;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.SimpleRowFactory;
import atws.shared.ui.table.UnrealizedPnlColumn;
import atws.shared.ui.table.VolumeColumn;

import control.AppType;

import impact.ContractInfoColumn;
import impact.ImpactColumn;
import impact.MarketValueColumn;
import impact.MoreButtonColumn;
import impact.CymeRexViewType;
import impact.PositionValueColumn;
import impact.SparklineColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import orders.view.ContractColumn;
import orders.view.FillPriceColumn;
import orders.view.ActionColumn;
import orders.view.OrderTypeColumn;

import jaltavio.OrderStatusColumn;

import portfolio.columns.PortfolioPnlColumn;

import trades.impact.ImpactRowSupport;

/**
 * LayoutType elements definitions, each building the row layout (columns) of its table.
 */
public class LayoutTypes {

    /**
     * Classic watchlist row, the only layout here that passes an OrderSubscription in the third
     * RowLayout argument instead of a column or a list.
     */
    public static LayoutType watchlistLayout = new LayoutType("WATCHLIST") {

        @Override
        public RowLayout createRowLayout(String name) {

            // Created with new on each call, so every watchlist RowLayout built here gets its own
            // subscription object rather than a shared one.
            OrderSubscription subscriptionInfo = new OrderSubscription();
            List keyColumns = new ArrayList<>();
            // Four key columns come from static factories and are added in list order: last, price
            // change, change percent, then volume.
            keyColumns.add(LastColumn.createLastColumn());
            keyColumns.add(ChangePriceColumn.createChangePriceColumn());
            keyColumns.add(ChangePercentColumn.createChangePercentColumn());
            keyColumns.add(VolumeColumn.create());

            List extraColumns = new ArrayList<>();
            // GrayTextRenderer is added before the conditional block, so it stays the first extra
            // entry whichever branch runs.
            extraColumns.add(new GrayTextRenderer());

            // When the client hides position columns, the extras hold two entries (renderer, row
            // factory). Otherwise they hold five, with position, unrealized P&L and daily P&L
            // between those two.
            if (!Client.getInstance2().hidePositionColumns()) {
                extraColumns.add(new PositionColumn());
                extraColumns.add(new UnrealizedPnlColumn());
                extraColumns.add(new DailyPnlColumn());
            }
            // Added after the conditional block, so SimpleRowFactory is the last extra entry in
            // both cases; moving it inside the if would drop it when position columns are hidden.
            extraColumns.add(new SimpleRowFactory());

            // The caller's name goes through uniqueLayoutName with this type, and only the
            // returned name reaches RowLayout.
            String layoutName = LayoutManager.getInstance().uniqueLayoutName(this, name);
            return new RowLayout(layoutName, this, subscriptionInfo, keyColumns, extraColumns);
        }
    };

    /**
     * Builds a row with no columns at all: three separate empty ArrayLists, which stay mutable,
     * and the caller's name used as given without uniqueLayoutName.
     */
    public static LayoutType marketDataPanelLayout = new LayoutType("MARKET_DATA_PANEL") {

        @Override
        public RowLayout createRowLayout(String name) {

            return new RowLayout(name, this, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }
    };

    /**
     * Impact watchlist row with a SymbolColumn in the single-column slot and last and change as
     * key columns. Each width is read from an integer resource on every call, and the caller's
     * name is used unchanged.
     */
    public static LayoutType impactWatchlistLayout = new LayoutType("IMPACT_WATCHLIST", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new LastPriceColumn("iq.l", StringResources.getInteger(R.integer.impact_last_column_width_perc)));
            keyColumns.add(new ImpactChangeColumn("iq.c", StringResources.getInteger(R.integer.impact_change_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add((new ImpactNameColumn()));
            // Written fully qualified because impactPortfolioLayout also uses
            // impact.MarketDataIconsColumn, so a simple name would be ambiguous between the two
            // classes.
            extraColumns.add(new app.impact.columns.MarketDataIconsColumn());
            // As in the classic watchlist, SimpleRowFactory is placed last in the extras list.
            extraColumns.add(new SimpleRowFactory());
            return new RowLayout(name, this, new SymbolColumn("q.sy", StringResources.getInteger(R.integer.impact_symbol_column_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Recent search results: ImpactSymbolColumn in the single-column slot, effect and watchlist
     * columns as keys, and the name column as the only extra.
     */
    public static LayoutType impactSearchContractsRecentLayout = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new ImpactEffectColumn( "is.e", StringResources.getInteger(R.integer.impact_search_effect_column_width_perc)));
            keyColumns.add(new ImpactWatchlistColumn( "is.a", StringResources.getInteger(R.integer.impact_search_add_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactNameColumn());
            return new RowLayout(name, this, new ImpactSymbolColumn("q.sy", StringResources.getInteger(R.integer.impact_search_contract_column_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Declared final, unlike most fields here. Its widths are literals rather than resources: 25 +
     * 25 for the two key columns and 50 for the symbol column, summing to 100.
     */
    public static final LayoutType impactSearchContractsRecentOptionsLayout = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new ImpliedVolatilityRankColumn("is.iv.p", 25));
            keyColumns.add(new OptionVolumeAverageColumn("is.opt.vol.avg", 25));
            List extraColumns = new ArrayList<>();

            extraColumns.add(new ImpactNameColumn());
            extraColumns.add(new app.impact.columns.MarketDataIconsColumn());
            // Uses the three-argument ImpactSymbolColumn constructor, adding a header text read
            // from R.string.SYMBOL. The other ImpactSymbolColumn uses in this file pass only an id
            // and a width.
            return new RowLayout(name, this, new ImpactSymbolColumn("is.s.s", 50, StringResources.getString(R.string.SYMBOL)), keyColumns, extraColumns);
        }
    };

    /**
     * Same key columns and widths as the recent layout above, but the single-column slot holds
     * ImpactHeaderLayout and the extra is an exchange column instead of a name column.
     */
    public static LayoutType impactSearchContractsIndustryLayout = new LayoutType("IMPACT_SEARCH_CONTRACTS_INDUSTRY", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new ImpactEffectColumn( "is.e", StringResources.getInteger(R.integer.impact_search_effect_column_width_perc)));
            keyColumns.add(new ImpactWatchlistColumn( "is.a", StringResources.getInteger(R.integer.impact_search_add_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactExchangeColumn());
            return new RowLayout(name, this, new ImpactHeaderLayout("q.sy", StringResources.getInteger(R.integer.impact_search_contract_column_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Recent layout without the watchlist key column: only the effect column remains, and the
     * symbol and name columns match impactSearchContractsRecentLayout.
     */
    public static LayoutType impactSearchContractsRecentNoAddLayout = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new ImpactEffectColumn("is.e", StringResources.getInteger(R.integer.impact_search_effect_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactNameColumn());
            return new RowLayout(name, this, new ImpactSymbolColumn("q.sy", StringResources.getInteger(R.integer.impact_search_contract_column_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Industry layout without the watchlist key column: the effect column is the only key, with
     * ImpactHeaderLayout and the exchange column as in the full industry layout.
     */
    public static LayoutType impactSearchContractsIndustryNoAddLayout = new LayoutType("IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new ImpactEffectColumn("is.e", StringResources.getInteger(R.integer.impact_search_effect_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactExchangeColumn());
            return new RowLayout(name, this, new ImpactHeaderLayout("q.sy", StringResources.getInteger(R.integer.impact_search_contract_column_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Swap search row: a price change column is placed before the effect column.
     * ImpactHeaderLayout takes the _small width resource, and market data icons follow the
     * exchange column in the extras.
     */
    public static LayoutType impactSearchContractsForSwapLayout = new LayoutType("IMPACT_SEARCH_CONTRACTS_FOR_SWAP", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new PriceChangeColumn("is.pc", StringResources.getInteger(R.integer.impact_search_last_column_width_perc)));
            keyColumns.add(new ImpactEffectColumn("is.e", StringResources.getInteger(R.integer.impact_search_effect_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactExchangeColumn());
            extraColumns.add(new app.impact.columns.MarketDataIconsColumn());
            return new RowLayout(name, this, new ImpactHeaderLayout("q.sy", StringResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), keyColumns, extraColumns);
        }
    };

    /**
     * Column for column the same as impactSearchContractsForSwapLayout, including widths, except
     * that the single-column slot holds ImpactContractColumn instead of ImpactHeaderLayout.
     */
    public static LayoutType impactSwapHoldingsContractsLayout = new LayoutType("IMPACT_SWAP_HOLDINGS_CONTRACTS", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new PriceChangeColumn( "is.pc", StringResources.getInteger(R.integer.impact_search_last_column_width_perc)));
            keyColumns.add(new ImpactEffectColumn("is.e",  StringResources.getInteger(R.integer.impact_search_effect_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactExchangeColumn());
            extraColumns.add(new app.impact.columns.MarketDataIconsColumn());
            return new RowLayout(name, this, new ImpactContractColumn("q.sy", StringResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), keyColumns, extraColumns);
        }
    };

    /**
     * Global counterpart of impactSearchContractsRecentLayout: no effect column, the watchlist
     * column as the only key, and the symbol column sized by the global_search width resource.
     */
    public static LayoutType globalSearchContractsRecentLayout = new LayoutType("GLOBAL_SEARCH_CONTRACTS_RECENT", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new ImpactWatchlistColumn("is.a", StringResources.getInteger(R.integer.impact_search_add_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactNameColumn());
            return new RowLayout(name, this, new ImpactSymbolColumn("q.sy", StringResources.getInteger(R.integer.global_search_contract_column_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Global counterpart of the impact industry layout: the watchlist column as the only key,
     * ImpactHeaderLayout sized by the global_search resource, and the exchange column as the
     * extra.
     */
    public static LayoutType globalSearchContractsIndustryLayout = new LayoutType("GLOBAL_SEARCH_CONTRACTS_INDUSTRY", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new ImpactWatchlistColumn("is.a", StringResources.getInteger(R.integer.impact_search_add_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactExchangeColumn());
            return new RowLayout(name, this, new ImpactHeaderLayout("q.sy", StringResources.getInteger(R.integer.global_search_contract_column_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * The key list stays empty, so this row carries only the symbol column and the name extra.
     */
    public static LayoutType globalSearchContractsRecentNoAddLayout = new LayoutType("GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactNameColumn());
            return new RowLayout(name, this, new ImpactSymbolColumn("q.sy", StringResources.getInteger(R.integer.global_search_contract_column_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Empty key list as well; the row has only the header-layout column and the exchange extra.
     */
    public static LayoutType globalSearchContractsIndustryNoAddLayout = new LayoutType("GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactExchangeColumn());
            return new RowLayout(name, this, new ImpactHeaderLayout("q.sy", StringResources.getInteger(R.integer.global_search_contract_column_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Global swap search row: matches the impact swap layout minus its effect column, so the price
     * change column is the only key. The header column keeps the impact _small width resource.
     */
    public static LayoutType globalSearchContractsForSwapLayout = new LayoutType("GLOBAL_SEARCH_CONTRACTS_FOR_SWAP", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new PriceChangeColumn("is.pc", StringResources.getInteger(R.integer.impact_search_last_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactExchangeColumn());
            extraColumns.add(new app.impact.columns.MarketDataIconsColumn());
            return new RowLayout(name, this, new ImpactHeaderLayout("q.sy", StringResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), keyColumns, extraColumns);
        }
    };

    /**
     * Same as globalSearchContractsForSwapLayout except for ImpactContractColumn in the
     * single-column slot, mirroring the impact swap-holdings layout.
     */
    public static LayoutType globalSwapHoldingsContractsLayout = new LayoutType("GLOBAL_SWAP_HOLDINGS_CONTRACTS", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new PriceChangeColumn("is.pc", StringResources.getInteger(R.integer.impact_search_last_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactExchangeColumn());
            extraColumns.add(new app.impact.columns.MarketDataIconsColumn());
            return new RowLayout(name, this, new ImpactContractColumn("q.sy", StringResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), keyColumns, extraColumns);
        }
    };

    /**
     * Impact portfolio row with sparkline and change key columns. It uses impact.ContractColumn
     * and impact.MarketDataIconsColumn fully qualified because orders.view.ContractColumn is
     * imported and app.impact.columns.MarketDataIconsColumn is used elsewhere in this file.
     */
    public static LayoutType impactPortfolioLayout = new LayoutType("IMPACT_PORTFOLIO", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new SparklineColumn("ip.c", StringResources.getInteger(R.integer.impact_spark_chart_column_width_perc)));
            keyColumns.add(new ImpactColumn("iq.c", StringResources.getInteger(R.integer.impact_portfolio_change_column_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new impact.MarketDataIconsColumn());
            return new RowLayout(name, this, new impact.ContractColumn("q.sy", StringResources.getInteger(R.integer.impact_portfolio_symbol_column_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * The string handed to LayoutType, IMPACT_PARTITIONED_PORTFOLIO, differs from this field's
     * name. Code matching on the layout string must use the string, not the field name.
     */
    public static LayoutType impactCymeRexLayout = new LayoutType("IMPACT_PARTITIONED_PORTFOLIO", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            // This matches impactPortfolioLayout apart from the _for_pp width resources and the
            // extra CymeRexViewType column.
            keyColumns.add(new SparklineColumn("ip.c", StringResources.getInteger(R.integer.impact_spark_chart_column_width_perc_for_pp)));
            keyColumns.add(new ImpactColumn("iq.c", StringResources.getInteger(R.integer.impact_change_column_width_perc_for_pp)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new impact.MarketDataIconsColumn());
            // CymeRexViewType is appended after the icons column, so it is the second and last
            // extra entry.
            extraColumns.add(new CymeRexViewType());
            return new RowLayout(name, this, new impact.ContractColumn("q.sy", StringResources.getInteger(R.integer.impact_symbol_column_width_perc_for_pp)), keyColumns, extraColumns);
        }
    };
    
    /**
     * Dividend row in the three-list shape: the first list is the immutable
     * Collections.emptyList(), the three dividend columns use no-argument constructors with no
     * width resources, and the last list is a new mutable ArrayList.
     */
    public static final LayoutType impactDividendsLayout = new LayoutType("IMPACT_DIVIDENDS", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new DeclarationDateColumn());
            keyColumns.add(new ExDividendDateColumn());
            keyColumns.add(new DividendAmountColumn());
            return new RowLayout(name, this, Collections.emptyList(), keyColumns, new ArrayList<>());
        }
    };

    /**
     * Built with an explicit false second argument. Both lists are empty, so the row has just the
     * recent-contract symbol column, sized by the global_search width resource.
     */
    public static LayoutType recentContractsLayout = new LayoutType("RECENT_CONTRACTS", false) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            List extraColumns = new ArrayList<>();
            return new RowLayout(name, this, new RecentContractSymbolColumn("q.sy", StringResources.getInteger(R.integer.global_search_contract_column_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Classic portfolio row with four key columns. The fourth is chosen at call time by a client
     * setting.
     */
    public static LayoutType portfolioLayout = new LayoutType("PORTFOLIO") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            final PortfolioSymbolColumn primaryColumn = new PortfolioSymbolColumn();

            keyColumns.add(PortfolioLastColumn.createPortfolioColumn());
            // Fully qualified because impact.MarketValueColumn is imported; PositionColumn on the
            // next line is qualified because atws.shared.ui.table.PositionColumn is imported.
            keyColumns.add(portfolio.columns.MarketValueColumn.createColumn());
            keyColumns.add(portfolio.columns.PositionColumn.createColumn());

            // Either branch adds exactly one column, so the key list holds four entries: last,
            // market value, position, then the portfolio P&L or unrealized P&L column.
            if (Client.getInstance2().usePortfolioPnlColumn()) {
                keyColumns.add(PortfolioPnlColumn.createPortfolioColumn());
            } else {
                // Fully qualified to pick the portfolio package's UnrealizedPnlColumn, since the
                // imported simple name refers to the atws.shared.ui.table class used by the
                // watchlist.
                keyColumns.add(atws.activity.portfolio.UnrealizedPnlColumn.createPortfolio());
            }
            // The name parameter is overwritten here. Whatever the caller passed, the layout is
            // named from the unique form of PORTFOLIO.
            name = LayoutManager.getInstance().uniqueLayoutName(this, "PORTFOLIO");
            // The extras argument is null here; the melroVia layouts pass null in the same slot.
            return new RowLayout(name, this, primaryColumn, keyColumns, null);
        }
    };

    /**
     * Classic trades row in the three-list shape: time and symbol, then five trade detail columns,
     * then a list holding a TradesAdapter.
     */
    public static LayoutType tradesLayout = new LayoutType("TRADES") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new TimeColumn());
            // Qualified because the imported simple name SymbolColumn is
            // app.impact.columns.SymbolColumn; ActionColumn below is qualified for the same reason
            // against orders.view.ActionColumn.
            keyColumns.add(new atws.activity.trades.SymbolColumn());

            List extraColumns = new ArrayList<>();
            extraColumns.add(new atws.activity.trades.ActionColumn());
            extraColumns.add(new QuantityColumn());
            extraColumns.add(new AvgPriceColumn());
            extraColumns.add(new ExchangeColumn());
            extraColumns.add(new CommissionColumn2());

            List detailsColumns = new ArrayList<>();
            // TradesAdapter is constructed with a zero-length String array.
            detailsColumns.add(new TradesAdapter(new String[0]));

            // The caller's name is made unique before use, as in the watchlist layout.
            String layoutName = LayoutManager.getInstance().uniqueLayoutName(this, name);
            return new RowLayout(layoutName, this, keyColumns, extraColumns, detailsColumns);
        }
    };

    /**
     * Newer trades row: three key columns in the first list, the immutable Collections.emptyList()
     * in the middle, and a fresh empty ArrayList last.
     */
    public static LayoutType tradesNewLayout = new LayoutType("TRADES_NEW") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new TradeDetailsColumn());
            keyColumns.add(new CommissionColumn());
            keyColumns.add(new TradeAmountPnlColumn());

            List extraColumns = new ArrayList<>();
            String layoutName = LayoutManager.getInstance().uniqueLayoutName(this, name);
            return new RowLayout(layoutName, this, keyColumns, Collections.emptyList(), extraColumns);
        }
    };

    /**
     * One symbol column in the first list and ImpactRowSupport alone in the third list, with an
     * immutable empty middle list.
     */
    public static LayoutType impactTradesLayout = new LayoutType("IMPACT_TRADES") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new atws.activity.trades.SymbolColumn());

            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactRowSupport());

            String layoutName = LayoutManager.getInstance().uniqueLayoutName(this, name);
            return new RowLayout(layoutName, this, keyColumns, Collections.emptyList(), extraColumns);
        }
    };

    /**
     * No columns in the first list; the ImpactRowRenderer in the third list is the only entry.
     */
    public static LayoutType impactCarbonOffsetsLayout = new LayoutType("IMPACT_CARBON_OFFSETS") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();

            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactRowRenderer());

            String layoutName = LayoutManager.getInstance().uniqueLayoutName(this, name);
            return new RowLayout(layoutName, this, keyColumns, Collections.emptyList(), extraColumns);
        }
    };

    /**
     * All three lists are empty: two fresh ArrayLists and the immutable empty list in the middle.
     * Only the unique name distinguishes what this produces.
     */
    public static LayoutType impactRecurringInvestmentsLayout = new LayoutType("IMPACT_RECURRING_INVESTMENTS") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();

            List extraColumns = new ArrayList<>();

            String layoutName = LayoutManager.getInstance().uniqueLayoutName(this, name);
            return new RowLayout(layoutName, this, keyColumns, Collections.emptyList(), extraColumns);
        }
    };

    /**
     * Same shape as impactRecurringInvestmentsLayout, plus a RecurringInvestmentColumn as the only
     * entry of the third list.
     */
    public static LayoutType recurringInvestmentsLayout = new LayoutType("RECURRING_INVESTMENTS") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();

            List extraColumns = new ArrayList<>();
            extraColumns.add(new RecurringInvestmentColumn());

            String layoutName = LayoutManager.getInstance().uniqueLayoutName(this, name);
            return new RowLayout(layoutName, this, keyColumns, Collections.emptyList(), extraColumns);
        }
    };

    /**
     * Orders row: the contract column goes in the single-column slot, action, order type, fill
     * quantity and fill price are key columns, and the details hold an order status column.
     */
    public static LayoutType ordersLayout = new LayoutType("ORDERS") {

        @Override
        public RowLayout createRowLayout(String name) {
            // Although the variable is called messageColumn, it holds an
            // orders.view.ContractColumn, the class the simple name ContractColumn refers to in
            // this file.
            final ContractColumn messageColumn = new ContractColumn();

            List keyColumns = new ArrayList<>();
            keyColumns.add(new ActionColumn());
            keyColumns.add(new OrderTypeColumn());
            keyColumns.add(new OrdersFillQtyColumn());
            keyColumns.add(new FillPriceColumn());

            List detailsColumns = new ArrayList<>();
            // OrderStatusColumn receives LAYOUT_STYLE.CONFIGURABLE_COLUMNS_STYLE as its
            // constructor argument.
            detailsColumns.add(new OrderStatusColumn(LAYOUT_STYLE.CONFIGURABLE_COLUMNS_STYLE));

            String layoutName = LayoutManager.getInstance().uniqueLayoutName(this, name);
            return new RowLayout(layoutName, this, messageColumn, keyColumns, detailsColumns);
        }
    };

    /**
     * Same contract column as ordersLayout, but with the immutable empty list for key columns and
     * an empty details list.
     */
    public static LayoutType impactOrdersLayout = new LayoutType("IMPACT_ORDERS") {

        @Override
        public RowLayout createRowLayout(String name) {
            final ContractColumn messageColumn = new ContractColumn();

            List detailsColumns = new ArrayList<>();

            String layoutName = LayoutManager.getInstance().uniqueLayoutName(this, name);
            return new RowLayout(layoutName, this, messageColumn, Collections.emptyList(), detailsColumns);
        }
    };

    public static LayoutType cymeRexLayout = new LayoutType("PARTITIONED_PORTFOLIO") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            // This mirrors portfolioLayout column for column but uses the partition factories.
            // Unlike portfolioLayout, it supplies the partition last-size column as an extra column
            // instead of null.
            final PortfolioSymbolColumn primaryColumn = PortfolioSymbolColumn.createPartition();

            keyColumns.add(PortfolioLastColumn.createPartitionColumn());
            keyColumns.add(portfolio.columns.MarketValueColumn.createSummaryColumn());
            keyColumns.add(portfolio.columns.PositionColumn.createSummaryColumn());

            // The same client setting as in portfolioLayout decides between the partition variants
            // of the P&L and unrealized P&L columns.
            if (Client.getInstance2().usePortfolioPnlColumn()) {
                keyColumns.add(PortfolioPnlColumn.createPartitionColumn());
            } else {
                keyColumns.add(atws.activity.portfolio.UnrealizedPnlColumn.createPartition());
            }
            // Overwrites the parameter as portfolioLayout does, so the resulting name is the
            // unique form of PARTITIONED_PORTFOLIO whatever the caller passed.
            name = LayoutManager.getInstance().uniqueLayoutName(this, "PARTITIONED_PORTFOLIO");
            List extraColumns = new ArrayList<>();
            extraColumns.add(PortfolioLastSizeColumn.createPartitionLastSizeColumn());
            return new RowLayout(name, this, primaryColumn, keyColumns, extraColumns);
        }
    };

    /**
     * Cash row for portfolio and partitioned portfolio, chosen by the requested layout name.
     */
    public static LayoutType cashRowLayout = new LayoutType("CASH_ROW") {

        // A name matching neither string leaves the details list empty, so the layout is built
        // with no columns at all rather than failing.
        @Override
        public RowLayout createRowLayout(String name) {
            List detailsColumns = new ArrayList<>();

            // Example: "PARTITIONED_PORTFOLIO_CASH_ROW" gets the table from the createCashTable
            // factory, "PORTFOLIO_CASH_ROW" gets a new PortfolioCashTable, and "CASH_ROW" matches
            // neither.
            if (StringUtils.areEqual("PARTITIONED_PORTFOLIO_CASH_ROW", name)) {
                detailsColumns.add(PortfolioCashTable.createCashTable());
            } else if (StringUtils.areEqual("PORTFOLIO_CASH_ROW", name)) {
                detailsColumns.add(new PortfolioCashTable());
            }
            // This must stay after the two comparisons: it replaces name with the unique form of
            // CASH_ROW, and testing that value instead would match neither string.
            name = LayoutManager.getInstance().uniqueLayoutName(this, "CASH_ROW");
            return new RowLayout(name, this, Collections.emptyList(), Collections.emptyList(), detailsColumns);
        }
    };

    /**
     * Order row for portfolio
     */
    public static LayoutType portfolioOrderRowLayout = new LayoutType("PORTFOLIO_ORDER_ROW") {

        // Portfolio order row: the contract column, no key columns and a PortfolioOrderColumn in
        // the details. The caller's name is replaced by the unique form of PORTFOLIO_ORDER_ROW.
        @Override
        public RowLayout createRowLayout(String name) {
            final ContractColumn primaryColumn = new ContractColumn();
            List detailsColumns = new ArrayList<>();
            detailsColumns.add(new PortfolioOrderColumn());
            name = LayoutManager.getInstance().uniqueLayoutName(this, "PORTFOLIO_ORDER_ROW");
            return new RowLayout(name, this, primaryColumn, Collections.emptyList(), detailsColumns);
        }
    };

    /**
     * Impact cash row for the partitioned portfolio. Its key columns depend on AppType.hsbc(), and
     * CymeRexViewType is the only extra.
     */
    public static LayoutType impactPartitionedCashRowLayout = new LayoutType("IMPACT_PARTITIONED_CASH_ROW") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            // The hsbc branch adds one market value column with the hsbc width resource. The other
            // branch adds two columns sized by _for_pp resources: market value and a
            // MoreButtonColumn with true as its third argument.
            if (AppType.hsbc()) {
                keyColumns.add(new MarketValueColumn("ip.cm", StringResources.getInteger(R.integer.impact_hsbc_cash_column_width_perc)));
            } else {
                keyColumns.add(new MarketValueColumn("ip.cm", StringResources.getInteger(R.integer.impact_cash_value_column_width_perc_for_pp)));
                keyColumns.add(new MoreButtonColumn("ip.e", StringResources.getInteger(R.integer.impact_cash_more_column_width_perc_for_pp), true));
            }
            String layoutName = LayoutManager.getInstance().uniqueLayoutName(this, name);
            List extraColumns = new ArrayList<>();
            extraColumns.add(new CymeRexViewType());
            // The third ContractInfoColumn argument is !AppType.hsbc(). It is true exactly when
            // the else branch above added the MoreButtonColumn.
            return new RowLayout(layoutName, this, new ContractInfoColumn("ic.s", StringResources.getInteger(R.integer.impact_cash_symbol_column_width_perc_for_pp),
                    !AppType.hsbc()), keyColumns, extraColumns);
        }
    };

    public static LayoutType impactCashRowLayout = new LayoutType("IMPACT_CASH_ROW") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            // This is the same hsbc split as impactPartitionedCashRowLayout, but without the
            // CymeRexViewType extra column. The extras are an immutable empty list
            // here.
            if (AppType.hsbc()) {
                keyColumns.add(new MarketValueColumn("ip.cm", StringResources.getInteger(R.integer.impact_hsbc_cash_column_width_perc)));
            } else {
                keyColumns.add(new MarketValueColumn("ip.cm", StringResources.getInteger(R.integer.impact_cash_value_column_width_perc)));
                // Unlike the partitioned cash row, the MoreButtonColumn here gets false as its
                // third argument, and both widths come from resources without the _for_pp suffix.
                keyColumns.add(new MoreButtonColumn("ip.e", StringResources.getInteger(R.integer.impact_cash_more_column_width_perc), false));
            }
            String layoutName = LayoutManager.getInstance().uniqueLayoutName(this, name);
            // The same !AppType.hsbc() flag is passed as in the partitioned layout, so it again
            // tracks whether the more button column was added.
            return new RowLayout(layoutName, this, new ContractInfoColumn("ic.s", StringResources.getInteger(R.integer.impact_cash_symbol_column_width_perc),
                    !AppType.hsbc()), keyColumns, Collections.emptyList());
        }
    };

    /**
     * Option exercise row: position and delta Greek key columns, an option exercise symbol column,
     * and a description column in the details. The caller's name is replaced by the unique form of
     * OPTION_EXERCISE.
     */
    public static LayoutType optionExerciseLayout = new LayoutType("OPTION_EXERCISE") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(portfolio.columns.PositionColumn.createColumn());
            keyColumns.add(GreekColumn.createGreekColumn(GreekColumn.GreekColumnType.DELTA));
            name = LayoutManager.getInstance().uniqueLayoutName(this, "OPTION_EXERCISE");
            final OptionExerciseSymbolColumn primaryColumn = new OptionExerciseSymbolColumn();
            List detailsColumns = new ArrayList<>();
            detailsColumns.add(new OptionExerciseDescriptionColumn());
            return new RowLayout(name, this, primaryColumn, keyColumns, detailsColumns);
        }
    };

    /**
     * Impact option expiration row: position value and option last price as keys and an
     * ExerciseColumn as the only extra. The symbol class is fully qualified because the imported
     * ImpactSymbolColumn is app.impact.table's.
     */
    public static LayoutType impactOptionExpirationLayout = new LayoutType("IMPACT_OPTION_EXPIRATION") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new PositionValueColumn("ip.m", StringResources.getInteger(R.integer.impact_mkt_value_column_options_with_perc)));
            keyColumns.add(new ImpactOptionLastColumn("io.l", StringResources.getInteger(R.integer.impact_last_column_options_with_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ExerciseColumn());
            return new RowLayout(name, this, new atws.impact.options.ImpactSymbolColumn("q.sy", StringResources.getInteger(R.integer.impact_symbol_column_options_with_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Related positions row. Key columns come from buildColumns, the caller's name is replaced by
     * the unique form of RELATED_POSITIONS, and null is passed for extras.
     */
    public static LayoutType melroViaLayout = new LayoutType("RELATED_POSITIONS") {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = buildColumns();
            name = LayoutManager.getInstance().uniqueLayoutName(this, "RELATED_POSITIONS");
            final MelroViaSymbolColumn primaryColumn = new MelroViaSymbolColumn();
            return new RowLayout(name, this, primaryColumn, keyColumns, null);
        }

        // Returns a new list on each call: position, last position price, bid and the related ask
        // column, in that order.
        public List buildColumns() {
            List keyColumns = new ArrayList<>();

            keyColumns.add(PositionColumn.createPositionColumn());
            keyColumns.add(LastColumn.createLastPositionColumn());
            keyColumns.add(BidIdColumn.createRpBidColumn());
            keyColumns.add(AskColumn.createRelated());

            return keyColumns;
        }
    };

    /**
     * Same flow as melroViaLayout, but buildColumns returns an empty list, so the row holds only
     * the MelroViaSymbolTextCell, under the unique form of RELATED_POSITIONS_CD3.
     */
    public static LayoutType melroViaCd3Layout = new LayoutType("RELATED_POSITIONS_CD3") {
        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = buildColumns();
            name = LayoutManager.getInstance().uniqueLayoutName(this, "RELATED_POSITIONS_CD3");
            final MelroViaSymbolTextCell primaryColumn = new MelroViaSymbolTextCell();
            return new RowLayout(name, this, primaryColumn, keyColumns, null);
        }

        public List buildColumns() {
            return new ArrayList<>();
        }
    };

    /**
     * Same flow as the CD3 layout with an empty key list, named from the unique form of
     * RELATED_POSITIONS_CD4.
     */
    public static LayoutType melroViaCd4Layout = new LayoutType("RELATED_POSITIONS_CD4") {
        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = buildColumns();
            name = LayoutManager.getInstance().uniqueLayoutName(this, "RELATED_POSITIONS_CD4");
            // Fully qualified because the imported simple name MelroViaSymbolColumn is the
            // atws.activity.contractdetails2 class used by melroViaLayout.
            final app.melrovia.MelroViaSymbolColumn primaryColumn = new app.melrovia.MelroViaSymbolColumn();
            return new RowLayout(name, this, primaryColumn, keyColumns, null);
        }

        public List buildColumns() {
            return new ArrayList<>();
        }
    };

    /**
     * Simple option chain row: a strike price column plus break-even and ask price key columns,
     * with widths from the perc2 resources.
     */
    public static LayoutType impactOptionChainSimpleLayout = new LayoutType("IMPACT_OPTION_CHAIN_SIMPLE", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            StrikePriceColumn primaryColumn = new StrikePriceColumn("io.st", StringResources.getInteger(R.integer.impact_option_strike_width_perc2));
            // Arrays.asList returns a fixed-size list. Setting elements works, but adding to or
            // removing from this key list throws UnsupportedOperationException, unlike the
            // ArrayLists used elsewhere.
            List keyColumns = Arrays.asList(
                    new BreakEvenColumn("io.be", StringResources.getInteger(R.integer.impact_option_break_width_perc2)),
                    new AskPriceColumn("io.ba", StringResources.getInteger(R.integer.impact_option_bidask_width_perc2)));
            List extraColumns = new ArrayList<>();

            return new RowLayout(name, this, primaryColumn, keyColumns, extraColumns);
        }
    };

    /**
     * Detailed option chain row with four key columns: implied volatility, volume/open interest,
     * bid size and ask size. The strike column uses impact_option_strike_width_perc, not the perc2
     * resource of the simple chain.
     */
    public static LayoutType impactOptionChainDetailedLayout = new LayoutType("IMPACT_OPTION_CHAIN_DETAILED", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            // Only the first key column reads the _first width resource; the three after it share
            // impact_option_detailed_width_perc.
            keyColumns.add(new ImpliedVolatilityColumn("io.ic", StringResources.getInteger(R.integer.impact_option_detailed_width_perc_first)));
            keyColumns.add(new VolumeOpenInterestColumn("io.vo", StringResources.getInteger(R.integer.impact_option_detailed_width_perc)));
            keyColumns.add(new BidSizeColumn("io.bs", StringResources.getInteger(R.integer.impact_option_detailed_width_perc)));
            keyColumns.add(new AskSizeColumn("io.as", StringResources.getInteger(R.integer.impact_option_detailed_width_perc)));

            StrikePriceColumn strikeColumn = new StrikePriceColumn("io.st", StringResources.getInteger(R.integer.impact_option_strike_width_perc));
            List extraColumns = new ArrayList<>();

            return new RowLayout(name, this, strikeColumn, keyColumns, extraColumns);
        }
    };

    /**
     * List quotes row: a price change column with an explicit header from IMPACT_LAST_CHANGE_PERC,
     * a watchlist column, the header-layout symbol column, and an exchange extra.
     */
    public static LayoutType impactListQuotesLayout = new LayoutType("IMPACT_LIST_QUOTES", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new PriceChangeColumn("is.pc", StringResources.getInteger(R.integer.impact_change_column_list_width_perc),
                    StringResources.getString(R.string.IMPACT_LAST_CHANGE_PERC)));
            keyColumns.add(new ImpactWatchlistColumn("is.a", StringResources.getInteger(R.integer.impact_add_column_list_width_perc)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactExchangeColumn());
            return new RowLayout(name, this, new ImpactHeaderLayout("q.sy", StringResources.getInteger(R.integer.impact_symbol_column_list_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Same as impactListQuotesLayout without the watchlist column, leaving the price change column
     * as the only key.
     */
    public static LayoutType impactScannerInstrumentsNoAddLayout = new LayoutType("IMPACT_SCANNER_INSTRUMENTS_NO_ADD", true) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new PriceChangeColumn("is.pc", StringResources.getInteger(R.integer.impact_change_column_list_width_perc),
                    StringResources.getString(R.string.IMPACT_LAST_CHANGE_PERC)));
            List extraColumns = new ArrayList<>();
            extraColumns.add(new ImpactExchangeColumn());
            return new RowLayout(name, this, new ImpactHeaderLayout("q.sy", StringResources.getInteger(R.integer.impact_symbol_column_list_width_perc)), keyColumns, extraColumns);
        }
    };

    /**
     * Scanner instruments layout.
     */
    public static LayoutType scannerInstrumentsLayout = new LayoutType("SCANNER_INSTRUMENTS", false) {

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            // In this three-list shape, the select and symbol columns both sit in the first list
            // instead of a single-column slot, with widths from the selection and scanner symbol
            // resources.
            keyColumns.add(new SelectColumn("q.se", StringResources.getInteger(R.integer.selection_column_width_perc)));
            keyColumns.add(new app.ui.select.SymbolColumn("q.sy", StringResources.getInteger(R.integer.scanner_symbol_column_list_width_perc)));
            List extraColumns = new ArrayList<>();

            // Market cap/PE and price columns make up the second list, in that order.
            extraColumns.add(new MarketCapPeColumn("q.mkt.cap", StringResources.getInteger(R.integer.mkt_column_width_perc)));

            extraColumns.add(new PriceColumn("q.ch", StringResources.getInteger(R.integer.last_change_column_width_perc)));

            List detailsColumn = new ArrayList<>();
            // DescriptionColumn goes in the third list slot, the one the trade layouts use
            // for details.
            detailsColumn.add(new DescriptionColumn());

            return new RowLayout(name, this, keyColumns, extraColumns, detailsColumn);
        }
    };

    /**
     * Layout type for most active options.
     */
    public static LayoutType mostActiveOptionsLayout = new LayoutType("MOST_ACTIVE_OPTIONS", true) {

        // Same key and extra columns as impactSearchContractsRecentOptionsLayout. The symbol slot
        // holds ImpactHeaderLayout with a literal width and no header text, and the widths 25 + 25
        // + 50 sum to 100.
        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();

            keyColumns.add(new ImpliedVolatilityRankColumn("is.iv.p", 25));
            keyColumns.add(new OptionVolumeAverageColumn("is.opt.vol.avg", 25));
            List extraColumns = new ArrayList<>();

            extraColumns.add(new ImpactNameColumn());
            extraColumns.add(new app.impact.columns.MarketDataIconsColumn());
            return new RowLayout(name, this, new ImpactHeaderLayout("q.sy", 50), keyColumns, extraColumns);
        }
    };

    /**
     * Unlimited trades row: the trade column at 50 and the secondary fill price and P&L key
     * columns at 25 each, summing to 100. The caller's name is used without uniqueLayoutName.
     */
    public static LayoutType unlimitedTradesLayout = new LayoutType("UNLIMITED_TRADES"){

        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new FillPriceSecondaryColumn("t.pac", 25));
            keyColumns.add(new PAndLSecondaryColumn("t.pnl", 25));
            final TradeSecondaryColumn rowColumn = new TradeSecondaryColumn("t.sy", 50);
            List extraColumns = new ArrayList<>();
            return new RowLayout(name, this, rowColumn, keyColumns, extraColumns);
        }
    };

    /**
     * Date header row: a single primary P&L key column at 25 next to the date column at 50,
     * summing to 75. It shares the t.sy and t.pnl ids with the trade rows.
     */
    public static LayoutType unlimitedTradesDateHeaderLayout = new LayoutType("UNLIMITED_TRADES_DATE_HEADER"){
        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new PAndLPrimaryColumn("t.pnl", 25));
            final DateColumn rowColumn = new DateColumn("t.sy", 50);
            List extraColumns = new ArrayList<>();
            return new RowLayout(name, this, rowColumn, keyColumns, extraColumns);
        }
    };

    /**
     * Account header row: one AccountColumn with width 100 and empty key and extra lists.
     */
    public static LayoutType unlimitedTradesAccountHeaderLayout = new LayoutType("UNLIMITED_TRADES_ACCOUNT_HEADER"){
        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            final AccountColumn rowColumn = new AccountColumn("t.sy", 100);
            List extraColumns = new ArrayList<>();
            return new RowLayout(name, this, rowColumn, keyColumns, extraColumns);
        }
    };

    /**
     * Trade group row: widths match unlimitedTradesLayout (25, 25, 50), but it uses PAndLColumn
     * and TradeColumn instead of their secondary variants.
     */
    public static LayoutType unlimitedTradesTradeGroupLayout = new LayoutType("UNLIMITED_TRADES_TRADE_GROUP"){
        @Override
        public RowLayout createRowLayout(String name) {
            List keyColumns = new ArrayList<>();
            keyColumns.add(new FillPriceSecondaryColumn("t.pac", 25));
            keyColumns.add(new PAndLColumn("t.pnl", 25));
            final TradeColumn rowColumn = new TradeColumn("t.sy", 50);
            List extraColumns = new ArrayList<>();
            return new RowLayout(name, this, rowColumn, keyColumns, extraColumns);
        }
    };

    /**
     * Disclaimer footnote row: a TradesMessageColumn with two empty mutable lists, and the
     * caller's name passed through unchanged.
     */
    public static LayoutType unlimitedTradesDisclaimerFootnoteLayout = new LayoutType("UNLIMITED_TRADES_DISCLAIMER_FOOTNOTE"){

        @Override
        public RowLayout createRowLayout(String name) {
            return new RowLayout(name, this, new TradesMessageColumn(), new ArrayList<>(), new ArrayList<>());
        }
    };

}
