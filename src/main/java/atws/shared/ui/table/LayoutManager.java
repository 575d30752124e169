/*
 * Holds row layouts in one installed instance, keyed by layout type name and then by layout name,
 * and converts them to and from a single string. serializeLayouts joins layouts written by
 * appendLayout. loadLayouts and readLayouts clear the map and rebuild it with readLayout, whose
 * parseColumns restores standard columns through createColumnById and web-app columns from
 * descriptor ids. Static getters look up or lazily create named layouts through getOrCreateLayout,
 * except the related-positions getters, which build a fresh layout each call. setInstance must run
 * before any static accessor that uses the instance.
 */
package atws.shared.ui.table;

import android.util.Pair;

import atws.shared.sydalio.SydaLioUtils;
import atws.shared.sydalio.WebAppColumn;
import atws.shared.persistent.PersistentStoreBase;
import atws.shared.persistent.UserPersistentStorage;

import column.WebAppColumnsDescriptorWrapper;

import com.connection.fix.FixUtils;

import control.AppType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import separators.Separators;

import app.logging.StringSplitter;
import app.logging.StringUtils;

public abstract class LayoutManager {
    /**
     * Separates the standard half and the web-app half of a layout's column text.
     */
    public static final String FIELD_SEP = FixUtils.FIELD_SEPARATOR;
    /**
     * Each level adds one base separator: columns use two, layout fields three and layouts four.
     * With base B, two layouts read idBBBtypeBBBcolsBBBBidBBBtypeBBBcols, so ids and keys must not
     * contain these runs.
     */
    public static final String COLUMN_SEP = utils.StringUtil.concat(Separators.BASE, Separators.BASE);
    public static final String LAYOUT_SEP = utils.StringUtil.concat(COLUMN_SEP, Separators.BASE);
    public static final String LAYOUT_LIST_SEP = utils.StringUtil.concat(LAYOUT_SEP, Separators.BASE);
    /**
     * Set through setInstance; the static accessors use it without a null check, except
     * clearLayoutsIfInstalled.
     */
    public static LayoutManager instance;

    // { layoutType -> { layoutName -> layout }}
    public Map m_layoutsByType = new HashMap();

    public static void clearLayoutsIfInstalled() {
        if (instance != null) {
            instance.clearLayouts();
        }
    }

    public static void appendLayout(StringBuilder sb, RowLayout layout) {
        // Writes the id, the type name and the column text in the same order in which readLayout
        // reads the tokens back.
        sb.append(layout.getId());
        sb.append(LAYOUT_SEP);
        sb.append(layout.getType().getName());
        sb.append(LAYOUT_SEP);
        appendColumns(sb, layout);
    }

    /**
     * See also parseColumns()
     */
    public static void appendColumns(StringBuilder sb, RowLayout l) {
        // Format: standard column keys, FIELD_SEP, then web-app column ids, with "-" for an
        // empty side. With base B, two standard keys and no web-app columns give
        // k1BBk2<FIELD_SEP>-.
        List<TableColumn> columns = l.getColumns();
        // Web-app and extra web-app columns are written together, so a reload returns them all as
        // the layout's web-app columns.
        List<TableColumn> legacyColumns = new ArrayList<>(l.getWebAppColumns());
        legacyColumns.addAll(l.getExtraWebAppColumns());
        // An empty standard list is written as "-", which parseColumns reads back as no columns.
        if (utils.CommonUtils2.isCollectionEmpty(columns)) {
            sb.append("-");
        } else {
            int size = columns.size();
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    sb.append(COLUMN_SEP);
                }
                sb.append(columns.get(i).getKey());
            }
        }
        sb.append(FIELD_SEP);
        if (utils.CommonUtils2.isCollectionEmpty(legacyColumns)) {
            sb.append("-");
        } else {
            for (int i = 0; i < legacyColumns.size(); i++) {
                if (i > 0) {
                    sb.append(COLUMN_SEP);
                }
                // parseColumns reads these tokens back as descriptor ids. An id that
                // WebAppColumnsDescriptorWrapper.containsId rejects is dropped on load.
                sb.append(legacyColumns.get(i).getKey());
            }
        }
    }

    public static RowLayout getCarbonOffsetsLayout() {
        return getLayoutByName("IMPACT_CARBON_OFFSETS");
    }

    public static RowLayout getImpactCarbonOffsetsLayout() {
        return getCarbonOffsetsLayout();
    }

    // debug column restore
    public static String resetColumnsForDebug() {
        // Only dev builds may change the stored columns; the returned text reports the outcome to
        // the caller.
        if (!utils.ConfigHolder.instance().isDevBuild()) {
            return "Allowed for Daily & Dev builds only";
        }
        PersistentStoreBase uStore = UserPersistentStorage.current();
        if (uStore == null) {
            return "No UserPersistentStorage available, needs to be logged in.";
        }
        // In each stored layout this removes the first reset column, searched under both ids, from
        // the web-app columns, or from the regular columns only if the web-app columns have none.
        for (Object objMap : getInstance().m_layoutsByType.values()) {
            for (Object objLayout : ((Map) objMap).values()) {
                RowLayout l = (RowLayout) objLayout;
                int nIdx = l.getWebAppColumns().indexOf(SydaLioUtils.RESET_COLUMN);
                if (nIdx < 0) {
                    nIdx = l.getWebAppColumns().indexOf(SydaLioUtils.RESET_COLUMN_ALT);
                }
                if (nIdx >= 0) {
                    l.getWebAppColumns().remove(nIdx);
                } else {
                    nIdx = l.getRegularColumns().indexOf(SydaLioUtils.RESET_COLUMN);
                    if (nIdx < 0) {
                        nIdx = l.getRegularColumns().indexOf(SydaLioUtils.RESET_COLUMN_ALT);
                    }
                    if (nIdx >= 0) {
                        l.getRegularColumns().remove(nIdx);
                    }
                }
            }
        }
        // The store is saved once, after every layout has been processed.
        uStore.save();
        return "OK";
    }

    public static RowLayout getCashRowLayout(boolean isPartitioned) {
        // Impact builds use the layout name as its type name; other builds use the CASH_ROW type
        // with one of two names.
        if (AppType.impact()) {
            return getLayoutByName(isPartitioned ? "IMPACT_PARTITIONED_CASH_ROW" : "IMPACT_CASH_ROW");
        }
        return getInstance().getOrCreateLayout("CASH_ROW", isPartitioned ? "PARTITIONED_PORTFOLIO_CASH_ROW" : "PORTFOLIO_CASH_ROW");
    }

    public static RowLayout getCd3RelatedPositionLayout() {
        // Creates a new, uncached layout on every call, so the manager neither keeps nor
        // serializes changes to it.
        return LayoutType.fromName("RELATED_POSITIONS_CD3").createLayout("RELATED_POSITIONS_CD3");
    }

    public static RowLayout getCd4RelatedPositionLayout() {
        return LayoutType.fromName("RELATED_POSITIONS_CD4").createLayout("RELATED_POSITIONS_CD4");
    }

    public static RowLayout getMelroViaLayoutForCd3() {
        return getCd3RelatedPositionLayout();
    }

    public static RowLayout getMelroViaLayoutForCd4() {
        return getCd4RelatedPositionLayout();
    }

    public static RowLayout getLayoutByName(String name) {
        return getInstance().getOrCreateLayout(name, name);
    }

    public static RowLayout createSingleColumnLayout(TableColumn column) {
        ArrayList<TableColumn> columns = new ArrayList<>();
        columns.add(column);
        // The layout has a null id and is never put in the map, so it is never serialized.
        RowLayout r = new RowLayout(null, LayoutType.SINGLE_COLUMN, new ArrayList<>(), Collections.EMPTY_LIST, columns);
        return r;
    }

    public static RowLayout getMarketDataLayout(String name) {
        return getInstance().getOrCreateLayout("MARKET_DATA_PANEL", name);
    }

    public static RowLayout getOptionExpirationLayout() {
        return getLayoutByName(AppType.impact() ? "IMPACT_OPTION_EXPIRATION" : "OPTION_EXERCISE");
    }

    public static RowLayout getOrdersLayout() {
        return getLayoutByName("ORDERS");
    }

    public static RowLayout getCymeRexLayout() {
        return getLayoutByName(AppType.impact() ? "IMPACT_PARTITIONED_PORTFOLIO" : "PARTITIONED_PORTFOLIO");
    }

    public static RowLayout getPortfolioLayout() {
        return getLayoutByName(AppType.impact() ? "IMPACT_PORTFOLIO" : "PORTFOLIO");
    }

    /**
     * The market data fields that the portfolio layout's columns show.
     */
    public Collection getFields() {
        // Goes through the static portfolio getter, so it reads the installed instance rather than
        // necessarily this one.
        return getPortfolioLayout().getColumnIds();
    }

    public static RowLayout getRecurringInvestmentsLayout() { return getLayoutByName("RECURRING_INVESTMENTS"); }

    public static RowLayout getMelroViaLayout() {
        return LayoutType.fromName("RELATED_POSITIONS").createLayout("RELATED_POSITIONS");
    }

    public static RowLayout getTradesLayout() {
        return getLayoutByName("IMPACT_TRADES");
    }

    public static RowLayout getTradesNewLayout() {
        return getLayoutByName("TRADES_NEW");
    }

    public static RowLayout getPortfolioOrderRowLayout() {
        return getLayoutByName("PORTFOLIO_ORDER_ROW");
    }

    public static RowLayout getPortfolioOrderLayout() {
        return getPortfolioOrderRowLayout();
    }

    public static LayoutManager getInstance() {
        return instance;
    }

    public static void setInstance(LayoutManager layoutManager) {
        instance = layoutManager;
    }

    public static List migrateLegacyColumns(List columns, LayoutType layoutType) {
        // Builds a new list. Columns that cannot be mapped are logged and left out, and without a
        // descriptor the result is empty.
        List newColumns = new ArrayList<>();

        WebAppColumnsDescriptorWrapper descriptor = WebAppColumnsDescriptorWrapper.getInstance();
        if (descriptor != null) {
            for (Iterator<TableColumn> iter = columns.iterator(); iter.hasNext(); ) {
                TableColumn column = iter.next();
                // A non-empty mapped id takes precedence over the column's own type: a known id
                // yields a new WebAppColumn, and an unknown one drops the column even if it is
                // already a WebAppColumn.
                String newId = descriptor.mapLegacyId(column.getKey());
                if (StringUtils.isNotEmpty(newId)) {
                    if (WebAppColumnsDescriptorWrapper.containsId(newId)) {
                        column = new WebAppColumn(newId, layoutType);
                        newColumns.add(column);
                    } else {
                        utils.CommonUtils2.logError(String.format("BaseLayoutManager.migrateLegacyColumns: failed to create column with id %s since no ID found in descriptor file", newId));
                    }
                } else if (column instanceof WebAppColumn) {
                    newColumns.add(column);
                } else {
                    utils.CommonUtils2.logError(String.format("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed to restore legacy column \"%s\" with id=%s",
                            column.getClass().getName(), column.getKey()));
                }
            }
        } else {
            utils.CommonUtils2.logError("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed since Column descriptor file is undefined.");
        }
        return newColumns;
    }

    public static void loadLayouts(String layoutsStr) {
        // An empty string keeps the current layouts; any other string makes readLayouts discard
        // all of them first.
        if (StringUtils.isEmpty(layoutsStr)) {
            return;
        }
        instance.readLayouts(layoutsStr);
    }

    public final RowLayout readLayout(String layoutStr) {
        // Tokens come in the order appendLayout writes them: id, type name, then column text.
        StringSplitter layoutIt = new StringSplitter(layoutStr, LAYOUT_SEP, true);
        String layoutId = layoutIt.nextToken();
        String layoutTypeStr = layoutIt.nextToken();
        String colStr = layoutIt.nextToken();
        try {
            LayoutType layoutType = LayoutType.fromName(layoutTypeStr);
            // An unknown type name yields null, which readLayouts skips.
            if (layoutType == null) {
                return null;
            }
            Pair<List<TableColumn>, List<TableColumn>> standardAndLegacyColumns = parseColumns(colStr, layoutType);

            List standardColumns = standardAndLegacyColumns.first;
            List legacyColumns = standardAndLegacyColumns.second;
            RowLayout layout = layoutType.createLayout(layoutId);
            layout.setColumns(standardColumns);

            // A web-app layout stored with no web-app ids is treated as older data, and its
            // standard plus extra columns are converted into web-app columns.
            if (utils.CommonUtils2.isCollectionEmpty(legacyColumns) && layout.isWebAppLayout()) {

                List<TableColumn> allColumns = new ArrayList<>(standardColumns);
                if (!utils.CommonUtils2.isCollectionEmpty(layout.getExtraColumns())) {
                    allColumns.addAll(layout.getExtraColumns());
                }
                legacyColumns = migrateLegacyColumns(allColumns, layoutType);
                utils.CommonUtils2.logWithFlag(String.format("BaseLayoutManager.readLayout-WebAppColumnsChooser: migrated %s to %s", allColumns, legacyColumns), true);
            }
            layout.setWebAppColumns(legacyColumns);
            return layout;
        } catch (RuntimeException ex) {
            utils.CommonUtils2.logErrorWithCause("error readColumns: layoutId='" + layoutId + "'; layoutType='" + layoutTypeStr + "'; columnsStr='" + colStr + '\'', ex);
            throw ex;
        }
    }

    public final TableColumn createWebAppColumn(String columnId, LayoutType layoutType) {
        // Null or empty ids, and ids unknown to the descriptor, give null, which parseColumns logs
        // and skips.
        if (StringUtils.isNotEmpty(columnId)) {
            if (WebAppColumnsDescriptorWrapper.containsId(columnId)) {
                return new WebAppColumn(columnId, layoutType);
            } else {
                utils.CommonUtils2.logError(String.format("BaseLayoutManager.createColumn: failed to create column with id %s since no ID found in descriptor file", columnId));
            }
        }
        return null;
    }

    public final void readLayouts(String layoutsStr) {
        // The map is cleared first, so any layout missing from the string is gone afterwards.
        m_layoutsByType.clear();
        StringSplitter layoutIt = new StringSplitter(layoutsStr, LAYOUT_LIST_SEP, true);
        while (layoutIt.hasMoreTokens()) {
            RowLayout layout = readLayout(layoutIt.nextToken());
            if (layout != null) {
                // A later layout with the same type and id replaces the earlier one, with a
                // warning.
                RowLayout prevLayout = (RowLayout) getLayoutMap(layout.getType().getName()).put(layout.getId(), layout);
                if (prevLayout != null) {
                    utils.CommonUtils2.logWarning("   Layout was replaced in global map=" + layout);
                    utils.CommonUtils2.logWarning("    prev Layout: " + prevLayout);
                }
            }
        }
    }

    public final void clearLayouts() {
        m_layoutsByType.clear();
    }

    public String serializeLayouts() {
        StringBuilder s = new StringBuilder();
        // Order follows HashMap iteration, which is unspecified; reading back does not depend on
        // it because each type and id pair is unique.
        for (Iterator iter = m_layoutsByType.values().iterator(); iter.hasNext(); ) {
            for (Object objLayout : ((Map) iter.next()).values()) {
                RowLayout layout = (RowLayout) objLayout;
                // The list separator goes only between layouts, never before the first one.
                if (s.length() > 0) {
                    s.append(LAYOUT_LIST_SEP);
                }
                appendLayout(s, layout);
            }
        }
        return s.toString();
    }

    public TableColumn createColumnById(String columnId) {
        // columnId must not be null. Each known standard key maps to its column factory; any other
        // key returns null after an error log.
        if (columnId.equals("q.lst")) {
            return LastColumn.createLastColumn();
        } else if (columnId.equals("q.lst.sz")) {
            return LastSizeColumn.createLastSizeColumn();
        } else if (columnId.equals("q.ch")) {
            return ChangePriceColumn.createChangePriceColumn();
        } else if (columnId.equals("q.ch.pct")) {
            return ChangePercentColumn.createChangePercentColumn();
        } else if (columnId.equals("q.time.val.pct")) {
            return TimeValuePctColumn.createColumn();
        } else if (columnId.equals("q.volume")) {
            return VolumeColumn.create();
        } else if (columnId.equals("q.bid")) {
            return BidIdColumn.createBidIdColumn();
        } else if (columnId.equals("q.ask")) {
            return AskColumn.createFactory();
        } else if (columnId.equals("q.open")) {
            return OpenColumn.createDefault();
        } else if (columnId.equals("q.close")) {
            return CloseColumn.create();
        } else if (columnId.equals("q.high")) {
            return HighColumn.createFactory();
        } else if (columnId.equals("q.low")) {
            return LowColumn.createLowColumn();
        } else if (columnId.equals("q.ask.sz")) {
            return AskSizeColumn.createFactory();
        } else if (columnId.equals("q.bid.sz")) {
            return BidSizeColumn.createBidSizeColumn();
        } else if (columnId.equals("q.avg.price")) {
            return AvgPriceColumn.createFactory();
        } else if (columnId.equals("q.avg.vol")) {
            return AvgVolumeColumn.createFactory();
        } else if (columnId.equals("q.rlz.pnl")) {
            return RealizedPnlColumn.createRealizedPnlColumn();
        } else if (columnId.equals("q.dvdnd.yld")) {
            return DividendYieldColumn.create();
        } else if (columnId.equals("q.dvdnd.date")) {
            return DividendDateColumn.create();
        } else if (columnId.equals("q.dvdnd.amt")) {
            return DividendAmountColumn.create();
        } else if (columnId.equals("q.bid.nbbo.ec")) {
            return BidNbboEcColumn.createBidNbboEcColumn();
        } else if (columnId.equals("q.ask.nbbo.ec")) {
            return AskNbboColumn.createFactory();
        } else if (columnId.equals("q.lst.nbbo.ec")) {
            return LastNbboColumn.createLastNbboColumn();
        } else if (columnId.equals("q.in.the.money")) {
            return InTheMoneyColumn.createInTheMoneyColumn();
        } else if (columnId.equals("q.urlzd.pnl.perc")) {
            return UnrealizedPnlPercColumn.createColumn();
        } else if (columnId.equals("q.cldr.days")) {
            return CalendarDaysColumn.createCalendarDaysColumn();
        }

        utils.CommonUtils2.logError("no column found for columnId='" + columnId + "'");
        return null;
    }

    public RowLayout getOrCreateLayout(String layoutType, String layoutName) {
        // getLayoutMap adds an empty map for a new type name, even when the type is unknown and no
        // layout is created.
        Map layoutMap = getLayoutMap(layoutType);
        RowLayout layout = (RowLayout) layoutMap.get(layoutName);
        if (layout == null) {
            LayoutType lt = LayoutType.fromName(layoutType);
            // An unknown type gives null and nothing is cached, so the lookup runs again on the
            // next call.
            layout = (lt != null) ? lt.createLayout(layoutName) : null;
            if (layout != null) {
                layoutMap.put(layoutName, layout);
            }
        }
        return layout;
    }

    public Map getLayoutMap(String layoutType) {
        Map layoutMap = (Map) m_layoutsByType.get(layoutType);
        if (layoutMap == null) {
            layoutMap = new HashMap();
            m_layoutsByType.put(layoutType, layoutMap);
        }
        return layoutMap;
    }

    public String uniqueLayoutName(LayoutType lt, String baseName) {
        // check if 'baseName' already exists (duplicate)
        Map layoutMap = getLayoutMap(lt.getName());
        String newName = baseName;
        for (int i = 1; layoutMap.containsKey(newName); i++) {
            newName = baseName + "(" + i + ")";
        }
        return newName;
    }

    public final Pair<List<TableColumn>, List<TableColumn>> parseColumns(String colStr, LayoutType layoutType) {

        List<TableColumn> wtrCols = new ArrayList<>();
        List<TableColumn> legacyCols = new ArrayList<>();

        if (StringUtils.isNotEmpty(colStr)) {
            // legacyIds receives the first token, the standard keys written from getColumns, which
            // are read with createColumnById; webIds receives the second token, which holds
            // descriptor ids. "-" on either side means none.
            StringSplitter st = new StringSplitter(colStr, FIELD_SEP, true);
            String webIds = null;
            String legacyIds = null;

            if (st.hasMoreTokens()) {
                legacyIds = st.nextToken();
            }
            if (st.hasMoreTokens()) {
                webIds = st.nextToken();
            }

            if (!StringUtils.areEqual("-", legacyIds)) {
                st = new StringSplitter(legacyIds, COLUMN_SEP, true);
            } else {
                st = null;
            }

            // Unknown standard keys are logged and dropped, so the restored list can be shorter
            // than the stored one.
            if (st != null) {
                while (st.hasMoreTokens()) {
                    String columnId = st.nextToken();
                    TableColumn column = createColumnById(columnId);
                    if (column != null) {
                        wtrCols.add(column);
                    } else {
                        utils.CommonUtils2.logError(String.format("Failed to restore column with id='%s'", columnId));
                    }
                }
            }

            // A missing, empty or "-" second token means the layout has no web-app columns.
            if (StringUtils.isNotEmpty(webIds) && !StringUtils.areEqual("-", webIds)) {
                st = new StringSplitter(webIds, COLUMN_SEP, true);
                while (st.hasMoreTokens()) {
                    String columnId = st.nextToken();
                    TableColumn column = createWebAppColumn(columnId, layoutType);
                    if (column != null) {
                        legacyCols.add(column);
                    } else {
                        utils.CommonUtils2.logError(String.format("Failed to restore column with Web-App Descriptor ID='%s'", columnId));
                    }
                }
            }
        }

        // Validation runs even when colStr is empty, on a web-app list that may be empty.
        SydaLioUtils.validateColumns(legacyCols, layoutType.getName(), "BaseLayoutManager.readColumns");
        return new Pair<>(wtrCols, legacyCols);
    }
}
