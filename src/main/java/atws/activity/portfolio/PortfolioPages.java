package atws.activity.portfolio;

import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import app.logging.StringUtils;
import atws.activity.base.BaseActivity;
import atws.activity.exercise.OptionExerciseListFragment;
import atws.activity.partitions.CymeRexFragment;
import atws.activity.melneno.restapiwebapp.balances.BalancesContainerFragment;
import atws.activity.melneno.restapiwebapp.lens.fin.SolvaLixContainerFragment;
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensContainerFragment;
import atws.activity.trades.TradesFragment;
import atws.activity.trades.unlimited.UnlimitedTradesFragment;
import atws.activity.trades.BaseTradesFragment;
import atws.app.R;
import atws.impact.portfolio.ImpactCymeRexFragment;
import atws.impact.portfolio.ImpactPortfolioFragment;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.RowLayout;
import atws.shared.util.BaseUIUtil;
import atws.util.UiUtil;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import resources.StringResources;

import zalbevio.ZalbeVioType;

/**
 * The pages (tabs) of the portfolio screen: each knows its short symbol (PortfolioPageNames, which
 * the persisted page order and deep links use), its title, the fragment that shows it and whether
 * the session and the user let it show.
 */
public enum PortfolioPages {
    POSITIONS(PortfolioPageNames.POSITIONS, R.string.PORTFOLIO, false, false),
    OPTIONS(PortfolioPageNames.OPTIONS, R.string.OPTIONS, true, true),
    ORDERS(PortfolioPageNames.ORDERS, R.string.ORDERS, true, true),
    TRADES(PortfolioPageNames.TRADES, R.string.TRADES, true, true),
    BALANCES(PortfolioPageNames.BALANCES, R.string.BALANCES, true, true),
    IMPACT_LENS(PortfolioPageNames.IMPACT_LENS, R.string.IMPACT_LENS, true, true),
    FIN_LENS(PortfolioPageNames.FIN_LENS, R.string.FIN_LENS, true, true);

    /**
     * What the positions page's configuration menu needs from the partitioned portfolio screen.
     */
    public abstract static class ConfigCallbacks {
        public abstract RowLayout createTableModel();

        public abstract void onReload();

        public abstract void onPortfolioTypeChanged(ZalbeVioType newType);
    }

    /**
     * What the positions page's configuration menu needs from the regular portfolio screen.
     */
    public abstract static class PageCallbacks {
        public abstract RowLayout getRowLayout();

        public abstract void onEnableSnapshot();

        public abstract void onPortfolioTypeChanged(ZalbeVioType portfolioType);
    }

    private final PortfolioPageNames pageName;
    private final int titleResId;
    private final boolean positionChangeable;
    private final boolean visibilityChangeable;

    PortfolioPages(PortfolioPageNames pageName, int titleResId, boolean positionChangeable, boolean visibilityChangeable) {
        this.pageName = pageName;
        this.titleResId = titleResId;
        this.positionChangeable = positionChangeable;
        this.visibilityChangeable = visibilityChangeable;
    }

    public String symbol() {
        return pageName.symbol();
    }

    public PortfolioPageNames pageName() {
        return pageName;
    }

    public String title() {
        return StringResources.getString(titleResId);
    }

    public String contentDescription() {
        return title();
    }

    /**
     * Stable id of the page for the pager: a page keeps its fragment when pages move.
     */
    public long itemId() {
        return ordinal();
    }

    public boolean positionCanBeChanged() {
        return positionChangeable;
    }

    public boolean visibilityCanBeChanged() {
        return visibilityChangeable;
    }

    /**
     * Whether the session (app flavour and allowed features) offers this page.
     */
    public boolean systemEnabled() {
        AllowedFeatures features = Control.getInstance().getAuthStore();
        switch (this) {
            case OPTIONS:
                return features.isOptionExerciseAvailable();
            case IMPACT_LENS:
                return AppType.impact() && features.isImpactDashboardShown();
            case FIN_LENS:
                return features.isFinancialLensAllowed();
            case BALANCES:
                return !AppType.impact();
            default:
                return true;
        }
    }

    /**
     * Whether the user left the page visible in the pages editor (pages never edited are visible).
     */
    public boolean userEnabled() {
        if (!visibilityChangeable) {
            return true;
        }
        Boolean collapsed = storedCollapsedFlags().get(symbol());
        return collapsed == null || !collapsed;
    }

    public Fragment createFragmentInstance() {
        switch (this) {
            case POSITIONS:
                // an account allowed the partitioned portfolio (feature 24) sees its positions by partition
                if (Control.getInstance().getAuthStore().isPartitionPortfolioEnabled()) {
                    return AppType.impact() ? new ImpactCymeRexFragment() : new CymeRexFragment();
                }
                return AppType.impact() ? new ImpactPortfolioFragment() : new PortfolioFragment();
            case OPTIONS:
                return new OptionExerciseListFragment();
            case ORDERS:
                return new PortfolioOrdersFragment();
            case TRADES:
                return BaseTradesFragment.useLegacyTrades() ? new TradesFragment() : new UnlimitedTradesFragment();
            case BALANCES:
                return new BalancesContainerFragment();
            case IMPACT_LENS:
                return new ImpLensContainerFragment();
            case FIN_LENS:
                return new SolvaLixContainerFragment();
            default:
                throw new IllegalStateException("No fragment for portfolio page " + this);
        }
    }

    /**
     * Arguments of the page fragment: it is embedded in the portfolio pager.
     */
    public Bundle fragmentArguments() {
        Bundle args = new Bundle();
        args.putString("atws.activity.tabbed.page.name", symbol());
        args.putBoolean("atws.portfolio.embedded.page", true);
        return args;
    }

    /**
     * The configuration menu of the positions page: portfolio type (regular or forex view), the
     * snapshot reload, currency conversion and the close-all action.
     */
    public List<PageConfigContext> configItemsList(BaseActivity activity, ConfigCallbacks callbacks) {
        List<PageConfigContext> items = new ArrayList<>();
        addForexItem(items, callbacks::onPortfolioTypeChanged);
        items.add(new PageConfigContext(StringResources.getString(R.string.REFRESH_PORTFOLIO), PageConfigContext.PageConfigType.ACTION,
                callbacks::onReload, null, "ReloadPortfolio"));
        addCommonItems(activity, items);
        return items;
    }

    public List<PageConfigContext> configItemsList(BaseActivity activity, PageCallbacks callbacks) {
        List<PageConfigContext> items = new ArrayList<>();
        addForexItem(items, callbacks::onPortfolioTypeChanged);
        items.add(new PageConfigContext(StringResources.getString(R.string.REFRESH_PORTFOLIO), PageConfigContext.PageConfigType.ACTION,
                callbacks::onEnableSnapshot, null, "ReloadPortfolio"));
        addCommonItems(activity, items);
        return items;
    }

    private static void addForexItem(List<PageConfigContext> items, java.util.function.Consumer<ZalbeVioType> onTypeChanged) {
        boolean forex = ConfigStorage.instance.isFxPortfolio();
        items.add(new PageConfigContext(StringResources.getString(R.string.FOREX_PORTFOLIO), PageConfigContext.PageConfigType.SWITCH,
                () -> {
                    boolean useForex = !ConfigStorage.instance.isFxPortfolio();
                    ConfigStorage.instance.setFxPortfolio(useForex);
                    onTypeChanged.accept(useForex ? ZalbeVioType.COMMON_FOREX : ZalbeVioType.COMMON);
                }, forex, true, "ForexPortfolio", null, 0));
    }

    private static void addCommonItems(BaseActivity activity, List<PageConfigContext> items) {
        UiUtil.addConvertCurrencyItem(activity, items);
        UiUtil.addCloseAllPositionsItem(activity, items, false);
    }

    public static PortfolioPages bySymbol(String symbol) {
        for (PortfolioPages page : values()) {
            if (StringUtils.isEqual(page.symbol(), symbol)) {
                return page;
            }
        }
        return null;
    }

    /**
     * The page of a name as passed between screens: its symbol, or the enum name.
     */
    public static PortfolioPages byPageName(String pageName) {
        PortfolioPages page = bySymbol(pageName);
        if (page == null && pageName != null) {
            for (PortfolioPages candidate : values()) {
                if (candidate.name().equalsIgnoreCase(pageName)) {
                    return candidate;
                }
            }
        }
        return page;
    }

    public static PortfolioPages byPageName(PortfolioPageNames pageName) {
        return pageName == null ? null : bySymbol(pageName.symbol());
    }

    /**
     * The page came after the user last arranged the pages: the stored order does not hold it yet.
     */
    public boolean hasNewBadge() {
        Map<String, Boolean> stored = storedCollapsedFlags();
        return !stored.isEmpty() && !stored.containsKey(symbol());
    }

    /**
     * The page joins the stored order (shown), so it is not new any more.
     */
    public void markNewBadgeAsShown() {
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null && hasNewBadge()) {
            Map<String, Boolean> flags = storedCollapsedFlags();
            flags.put(symbol(), false);
            storage.savePortfolioPages(flags.entrySet().stream().map(e -> new android.util.Pair<>(e.getKey(), e.getValue())));
        }
    }

    public static boolean pageEnabled(PortfolioPages page) {
        return page != null && page.systemEnabled() && page.userEnabled();
    }

    /**
     * The portfolio web widget stands over the positions list when the financial lens is offered
     * but the user hid its own page.
     */
    public static boolean showPortfolioWidget() {
        return FIN_LENS.systemEnabled() && !FIN_LENS.userEnabled() && !BaseUIUtil.isTabletLayout();
    }

    /**
     * Every page with its "collapsed" (hidden) flag, in the user's order: the stored order first,
     * then the pages that were never stored, in their natural order.
     */
    public static Stream<Pair<PortfolioPages, Boolean>> userOrderedPages() {
        Map<String, Boolean> stored = storedCollapsedFlags();
        List<Pair<PortfolioPages, Boolean>> result = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : stored.entrySet()) {
            PortfolioPages page = bySymbol(entry.getKey());
            if (page != null) {
                result.add(new Pair<>(page, entry.getValue()));
            }
        }
        for (PortfolioPages page : values()) {
            if (!stored.containsKey(page.symbol())) {
                result.add(new Pair<>(page, false));
            }
        }
        return result.stream();
    }

    public static Stream<PortfolioPages> systemEnabledPages() {
        return Arrays.stream(values()).filter(PortfolioPages::systemEnabled);
    }

    /**
     * The pages to show, in the user's order.
     */
    public static Stream<PortfolioPages> userOrderedSystemEnabledPages() {
        return userOrderedPages().filter(pair -> (!pair.second || !pair.first.visibilityChangeable) && pair.first.systemEnabled()).map(pair -> pair.first);
    }

    /**
     * The rows of the "manage tabs" editor: the pages the session offers, with their hidden flag.
     */
    public static List<Pair<PortfolioPages, Boolean>> itemsForManageTabs() {
        List<Pair<PortfolioPages, Boolean>> items = new ArrayList<>();
        userOrderedPages().filter(pair -> pair.first.systemEnabled()).forEach(items::add);
        return items;
    }

    private static Map<String, Boolean> storedCollapsedFlags() {
        Map<String, Boolean> flags = new LinkedHashMap<>();
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            @SuppressWarnings("unchecked")
            Stream<android.util.Pair<String, Boolean>> stored = storage.getPortfolioPages();
            stored.forEach(pair -> flags.put(pair.first, pair.second));
        }
        return flags;
    }
}
