/*
 * Shared base for portfolio table logic that keeps spark chart subscriptions and company logo
 * requests in step with the positions a subclass shows. Subclasses pass each portfolio snapshot to
 * onPortfolioUpdated. It diffs the positions against the positionListeners map, subscribing newly
 * eligible positions and unsubscribing dropped ones. In the global trader app type it also
 * requests one logo per live conid. Chart data and errors come back through PositionDataListener
 * to the abstract notifyPositionChanged. The column FlagSet is built from defaults, subclass
 * fields, permissions and app type, and refreshColumns tells an active subclass only when the tags
 * differ.
 */
package app.portfolio.base;

import app.contracts.ContractOpener;
import app.contracts.SecurityType;
import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import app.logging.StringUtils;
import app.nav.AppFacade;
import atws.shared.chart.sparkline.SparklineChartData;
import atws.shared.logos.CompanyLogoCache;
import atws.shared.logos.CompanyLogoManager;
import chart.redirect.ChartRedirectData;
import control.AllowedFeatures;
import control.AppType;
import control.Control;
import portfolio.Position;
import zalbevio.PortfolioHolder;
import zalbevio.ZalbeVio;
import ws.services.SparkChartDataManager;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPortfolioLogic {
    /**
     * Base market data fields every column set starts from; createColumns passes it to a new
     * FlagSet and adds to that one rather than to this shared instance.
     */
    public static final FlagSet DEFAULT_COLUMNS = new FlagSet(MarketDataField.tag0Alias, MarketDataField.tag48, MarketDataField.tag14, MarketDataField.tag15, MarketDataField.tag16, MarketDataField.tag18, MarketDataField.tag19, MarketDataField.tag46, MarketDataField.tag23, MarketDataField.tag50, MarketDataField.tag437, MarketDataField.tag135, MarketDataField.tag447, MarketDataField.tag470, MarketDataField.tag471, MarketDataField.tag162, MarketDataField.tag478, MarketDataField.tag184, MarketDataField.tag469, MarketDataField.tag565, MarketDataField.tag670, MarketDataField.tag660, MarketDataField.tag677, MarketDataField.tag671, MarketDataField.tag672);
    /**
     * Index of the first visible row; the subclass resets it to 0 on account, type, option and
     * upward reloads.
     */
    public int viewportPosition;
    /**
     * Inclusive index of the last visible row, kept as viewportPosition plus viewport height minus
     * one.
     */
    public int viewportEnd;
    /**
     * Viewport position sent with the latest subscribe or option change; applyPortfolio compares
     * the server's returned position to it.
     */
    public int lastRequestedViewportPosition;
    /**
     * Conids whose logo has been requested. A conid stays here while its position is live, so it
     * is requested only once. It leaves when its position is seen not live, so it can be requested
     * again later. clearData empties the set.
     */
    public final Set loadingLogoConids = new HashSet();
    /**
     * Spark chart listener subscribed for each shown eligible holder, keyed by holder, so lookups
     * depend on PortfolioHolder equality; updatePositions replaces the whole map and clearData
     * empties it.
     */
    public Map positionListeners = new HashMap();
    /**
     * Built in a field initializer, so createColumns and the subclass's getPositions run before
     * any subclass constructor body; an override must not rely on subclass fields.
     */
    public FlagSet columns = createColumns();

    public final void updateLogos(List list) {
        for (PortfolioHolder portfolioItem : (List<PortfolioHolder>) list) {
            int conid = portfolioItem.getMerged().getConid();
            // Invalid ids are skipped entirely: they are neither requested nor removed from the
            // set.
            if (!StringUtils.isInvalidId(conid)) {
                if (portfolioItem.isLive()) {
                    if (!this.loadingLogoConids.contains(conid)) {
                        this.loadingLogoConids.add(conid);
                        // The callback is onLogoLoaded, which does nothing with the bitmap.
                        CompanyLogoCache.INSTANCE.requestLogoById(conid, CompanyLogoManager.CompanyLogoType.MARK_SMALL, conid, bitmap -> AbstractPortfolioLogic.onLogoLoaded(bitmap));
                    }
                } else {
                    this.loadingLogoConids.remove(conid);
                }
            }
        }
    }

    // Subscribes sparklines for newly shown eligible positions and drops the ones no longer needed.
    public final void updatePositions(List list) {
        // Four maps: hashMap becomes the next positionListeners, hashMap2 holds listeners to
        // attach, hashMap3 those to detach, and hashMap4 copies the current listeners so each
        // holder still in the list can be removed from it.
        Map hashMap = new HashMap();
        Map hashMap2 = new HashMap();
        Map hashMap3 = new HashMap();
        Map hashMap4 = new HashMap(this.positionListeners);
        for (PortfolioHolder portfolioItem : (List<PortfolioHolder>) list) {
            // Per holder: eligible with a listener keeps it; eligible without one gets a new
            // PositionDataListener to attach; not eligible with one has it detached. Example:
            // listeners {A, B}, list [A eligible, B not live, C eligible] keeps A, attaches C,
            // detaches B.
            boolean z = portfolioItem.isLive() && isLogoEligible(portfolioItem);
            SparkChartDataManager.SparkChartListener remove = (SparkChartDataManager.SparkChartListener) hashMap4.remove(portfolioItem);
            if (!z || remove == null) {
                if (z) {
                    PositionDataListener positionDataListener = new PositionDataListener(portfolioItem);
                    hashMap2.put(portfolioItem, positionDataListener);
                    hashMap.put(portfolioItem, positionDataListener);
                } else if (!(remove == null)) {
                    hashMap3.put(portfolioItem, remove);
                }
            } else {
                hashMap.put(portfolioItem, remove);
            }
        }
        // Holders still left in the copy are no longer in the list, so their listeners are
        // detached too.
        if (!hashMap4.isEmpty()) {
            hashMap3.putAll(hashMap4);
        }
        // The map is swapped only when something was attached or detached; otherwise the new map
        // holds the same entries as the old one.
        if (!hashMap3.isEmpty() || !hashMap2.isEmpty()) {
            detachSparklines(hashMap3);
            attachSparklines(hashMap2);
            this.positionListeners = hashMap;
        }
    }

    /**
     * Joins client, zero and margin codes in that order with FixUtils.SEPARATOR. Example: client
     * mode on, zero code z=0 and physical delivery allowed give C, z=0, M separated.
     */
    public void appendColumnCodes(StringBuilder stringBuilder) {
        ZalbeVioLogic.appendClientCode(stringBuilder);
        ZalbeVioLogic.appendZeroCode(stringBuilder);
        ZalbeVioLogic.appendMarginCode(stringBuilder);
    }

    public abstract Collection getPositions();

    /**
     * Null snapshots are ignored; sparklines are always updated, logos only when the app type is
     * global trader.
     */
    public void onPortfolioUpdated(ZalbeVio zalbeVio) {
        if (zalbeVio != null) {
            List positions = zalbeVio.getPositions();
            updatePositions(positions);
            if (AppType.globalTrader()) {
                updateLogos(positions);
            }
        }
    }

    public abstract void notifyPositionChanged(PortfolioHolder portfolioHolder);

    /**
     * Additions come in this order: defaults, subclass fields, permission-gated tags, impact-only
     * tags with the record presenter's source fields, and finally the ContractOpener features
     * merged in.
     */
    public FlagSet createColumns() {
        FlagSet flagSet = new FlagSet(DEFAULT_COLUMNS);
        flagSet.addAll(getPositions());
        AllowedFeatures authStore = Control.getInstance().getAuthStore();
        if (authStore.allowsTag186()) {
            flagSet.addFlag(MarketDataField.tag186);
        }
        if (authStore.allowsTag224()) {
            flagSet.addFlag(MarketDataField.tag224);
        }
        if (authStore.allowsTag228()) {
            flagSet.addFlag(MarketDataField.tag228);
        }
        if (AppType.impact()) {
            flagSet.addFlag(MarketDataField.tag455);
            flagSet.addFlag(MarketDataField.tag18);
            flagSet.addFlag(MarketDataField.tag14);
            flagSet.addFlag(MarketDataField.tag15);
            flagSet.addFlag(MarketDataField.tag16);
            flagSet.addFlag(MarketDataField.tag51);
            flagSet.addAll(AppFacade.getRecordPresenter().getRecordSource());
            flagSet.addFlag(MarketDataField.tag685);
            flagSet.addFlag(MarketDataField.tag686);
            flagSet.addFlag(MarketDataField.tag687);
        }
        flagSet.merge(ContractOpener.createFeatures());
        return flagSet;
    }

    /**
     * The subclass sends this string as the selected-columns query on subscribe.
     */
    public final String getColumnsKey() {
        StringBuilder stringBuilder = new StringBuilder();
        appendColumnCodes(stringBuilder);
        return stringBuilder.toString();
    }

    public abstract boolean isActive();

    /** The logic holds a live portfolio subscription. */
    public boolean isSubscribed() {
        return isActive();
    }

    /** The subscription ends: the positions' chart listeners and logo requests are dropped. */
    public void unsubscribe() {
        clearData();
    }

    /** The portfolio's positions changed: their charts and logos follow. */
    public void notifyChanged(ZalbeVio zalbeVio) {
        onPortfolioUpdated(zalbeVio);
    }

    /**
     * Detaches every listener before dropping the map, so no chart subscription is left behind.
     * Clears the logo set so logos are requested again on the next update.
     */
    public void clearData() {
        detachSparklines(this.positionListeners);
        this.positionListeners = new HashMap();
        this.loadingLogoConids.clear();
    }

    /**
     * Subscribes each listener under its position's contract, or under the chart redirect's
     * contract when the position has one.
     */
    public static void attachSparklines(Map map) {
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            PortfolioHolder holder = (PortfolioHolder) entry.getKey();
            SparkChartDataManager.SparkChartListener sparkChartListener = (SparkChartDataManager.SparkChartListener) entry.getValue();
            Position position = holder.getMerged();
            int conid = position.getConid();
            String symbol = position.getSymbol();
            SecurityType secType = SecurityType.fromCode(position.getSecTypeCode());
            // a chart redirect replaces the position's own contract
            ChartRedirectData redirect = position.getChartRedirect();
            if (redirect != null) {
                conid = redirect.getConid();
                symbol = redirect.getSymbol();
                secType = SecurityType.fromCode(redirect.getSecTypeCode());
            }
            SparkChartDataManager.INSTANCE.subscribe(conid, symbol, secType, sparkChartListener);
        }
    }

    /**
     * Resolves the contract exactly as attachSparklines does, so the unsubscribe names the same
     * conid, symbol and type.
     */
    public static void detachSparklines(Map map) {
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            PortfolioHolder holder = (PortfolioHolder) entry.getKey();
            SparkChartDataManager.SparkChartListener sparkChartListener = (SparkChartDataManager.SparkChartListener) entry.getValue();
            Position position = holder.getMerged();
            int conid = position.getConid();
            String symbol = position.getSymbol();
            SecurityType secType = SecurityType.fromCode(position.getSecTypeCode());
            // a chart redirect replaces the position's own contract
            ChartRedirectData redirect = position.getChartRedirect();
            if (redirect != null) {
                conid = redirect.getConid();
                symbol = redirect.getSymbol();
                secType = SecurityType.fromCode(redirect.getSecTypeCode());
            }
            SparkChartDataManager.INSTANCE.unsubscribe(conid, symbol, secType, sparkChartListener);
        }
    }

    public static void onLogoLoaded(Bitmap bitmap) {
    }

    /**
     * New columns replace the old only when their tags differ; an inactive logic just keeps them
     * for its next subscribe and is not notified.
     */
    public void refreshColumns() {
        FlagSet createColumns = createColumns();
        if (MarketDataField.tagsDiffer(this.columns, createColumns)) {
            this.columns = createColumns;
            if (isActive()) {
                onColumnsChanged();
            }
        }
    }

    public abstract void onColumnsChanged();

    public void onActivate() {
    }

    /**
     * Decides sparkline eligibility in updatePositions: the position must be chartable, have a
     * conid other than Integer.MAX_VALUE, a known security type and a non-empty symbol.
     */
    public final boolean isLogoEligible(PortfolioHolder portfolioItem) {
        Position position = portfolioItem.getMerged();
        return position.isChartable() && position.getConid() != Integer.MAX_VALUE && !SecurityType.isNullOrUnknown(SecurityType.fromCode(position.getSecTypeCode())) && StringUtils.isNotEmpty(position.getSymbol());
    }

    public FlagSet getColumns() {
        return this.columns;
    }

    /**
     * Inner listener bound to one holder; chart data and errors both go to notifyPositionChanged
     * so the subclass can refresh that holder.
     */
    public class PositionDataListener implements SparkChartDataManager.SparkChartListener {
        public final PortfolioHolder holder;

        public PositionDataListener(PortfolioHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onError(String message, String details) {
            AbstractPortfolioLogic.this.notifyPositionChanged(holder);
        }

        @Override
        public void onChartUpdated(SparklineChartData data) {
            AbstractPortfolioLogic.this.notifyPositionChanged(holder);
        }
    }
}
