/*
 * Drives a partitioned portfolio table in a RecyclerView: each row's resolved CymeRexRowType is
 * mapped to a numeric view type, and that number selects the layout, the column group, the cell
 * renderers and the holder class. Most layouts come in two sets, picked by AppType.impact(). Row
 * clicks and animateExpand ask the model to fill a PartitionedRowsAnimation, run it on the
 * recycler view, and when it finishes they recompute section markers: indices of section or
 * subsection rows that are directly followed by a content row. The markers are stored in the model
 * and reported to a FixedColumnTableLayoutManager. setRecyclerView must be called before clicks,
 * expansions or marker refreshes, since all of them use the recyclerView field directly.
 */
package atws.activity.partitions;

import cymerex.CymeRexTableModel;
import cymerex.SubsectionViewHolder;
import cymerex.CashRowViewHolder;
import cymerex.SectionViewHolder;
import impact.SingleViewHolder;

import impact.IaSingleViewHolder;
import impact.IaPartitionHolder;
import impact.IaButtonViewHolder;
import impact.IaButtonRowHolder;
import impact.AccountRowHolder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.portfolio.PortfolioSubscriptionHandle;
import atws.activity.portfolio.PortfolioTableBase;
import atws.activity.portfolio.PortfolioView;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.SubscriptionOwner;
import atws.shared.activity.partitions.CymeRexRowType;
import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.BaseFixedColumnTableModelAdapter;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter.ColumnGroupHolder;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter.RowHolder;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter.HeaderHolder;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter.FooterHolder;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.RowExpander;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.ExpanderChartCell;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.QuoteDetailRowHolder;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowLayout;
import atws.shared.util.BaseUIUtil;
import atws.shared.persistent.ConfigStorage;

import app.partition.portfolio.CymeRexRow;
import app.partition.portfolio.PartitionedRowsAnimation;
import app.rows.BaseRowItem;
import app.model.ColumnItem;
import app.logging.StringUtils;
import resources.StringResources;
import sort.TableHelper;

import control.AppType;
import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import portfolio.Position;

import zalbevio.ZalbeVioType;

import utils.CommonUtils;
import utils.PrefixedLogger;

public abstract class CymeRexAdapter extends PortfolioTableBase {

    /**
     * Each layout id is fixed once, when the class loads, by AppType.impact(), so every row of one
     * type uses the same layout for the whole process.
     */
    public static final int SECTION_ROW_LAYOUT = AppType.impact() ? R.layout.impact_partition_portfolio_section_row : R.layout.partitioned_portfolio_section_row;
    public static final int HIDDEN_SECTION_ROW_LAYOUT =
            AppType.impact() ? R.layout.impact_partitioned_portfolio_hidden_section_row : R.layout.partitioned_portfolio_hidden_section_row;

    public static final int SUBSECTION_ROW_LAYOUT =
            AppType.impact() ? R.layout.impact_partition_portfolio_subsection_row : R.layout.partitioned_portfolio_subsection_row;

    public static final int POSITION_ROW_LAYOUT =
            AppType.impact() ? R.layout.impact_partitioned_portfolio_row : R.layout.partitioned_portfolio_position_row_new;

    public static final int CASH_ROW_LAYOUT = AppType.impact() ? R.layout.impact_partition_portfolio_cash_row : R.layout.partitioned_portfolio_cash_row;

    public static final int HEADER_ROW_LAYOUT = AppType.impact() ? R.layout.impact_partitioned_portfolio_header_row : R.layout.partitioned_portfolio_header_row;

    public static final PrefixedLogger LOG_PREFIX = new PrefixedLogger("PPA: ");
    /**
     * Set only through setRecyclerView; onRowClicked, animateExpand and refreshSectionMarkers use
     * it without a null check.
     */
    public OneWayScrollPaceableRecyclerView recyclerView;

    public CymeRexAdapter(PortfolioView $activity, CymeRexTableModel model) {
        // The chart type is forex when the stored chart preference asks for it, and common
        // otherwise.
        super($activity, ConfigStorage.ChartPreferencesHolder.useForexPortfolio() ? ZalbeVioType.COMMON_FOREX : ZalbeVioType.COMMON, model, POSITION_ROW_LAYOUT, -1,
                AppType.impact() ? R.layout.impact_table_header_row : R.layout.table_header_row, LayoutManager.getCymeRexLayout());

        // The activity's existing page handle is reused; only when it is null does the subclass
        // factory build a new subscription from the partition model and the activity's
        // subscription key.
        PortfolioSubscriptionHandle subHandle = $activity.getPageHandle();
        if (null == subHandle) {
            subHandle = createSubscription(getPartitionModel(), $activity.getSubscriptionKey());
        }
        // The same handle becomes both the portfolio model and the table model's callback.
        setPortfolioModel(subHandle);

        ((CymeRexTableModel) getTableModel()).setCallback(subHandle);

        // Sort state is restored only after the model and callback are wired.
        restoreSortState();
    }

    /**
     * Returns the view's current animation only when it is a PartitionedRowsAnimation; no
     * animation, or any other kind, gives null.
     */
    public static PartitionedRowsAnimation getRunningAnimation(View recyclerView) {
        Animation anim = recyclerView.getAnimation();
        return anim instanceof PartitionedRowsAnimation ? (PartitionedRowsAnimation) anim : null;
    }

    /**
     * True only while a partitioned-rows animation is attached and has not ended.
     */
    public static boolean hasRunningAnimation(View recyclerView) {
        Animation anim = getRunningAnimation(recyclerView);
        return null != anim && !anim.hasEnded();
    }

    /**
     * Inflates the layout without attaching it, builds the single renderer that
     * createRowCellHandlers gives for types 9, 10 and 24, and adds a toggle holder sized to the
     * usable width; the whole is wrapped in a SectionViewHolder.
     */
    public SectionViewHolder createSectionViewHolder(ViewGroup v, int viewType, int layout) {
        RowLayout rowDef = getColumnGroupForType(viewType);
        View view = inflater.inflate(layout, v, false);
        List<ColumnRenderer> holders = createRowCellHandlers(true, view, rowDef, viewType);
        ColumnGroupHolder table = createRowListener(rowDef, view, getUsableWidth());
        SectionViewHolder rowHolder = createSectionHolder(view, table, createHeaderHolder(view, holders, false));
        return rowHolder;
    }

    public ColumnGroupHolder createRowListener(RowLayout rowDef, View view, int usableWidth) {
        return new ColumnGroupHolder(view, rowDef, usableWidth);
    }

    public abstract PortfolioSubscriptionHandle createSubscription(CymeRexTableModel model, BaseSubscription.SubscriptionKey key);

    /**
     * Reached through createModel(pageContext), which supplies the activity's position count.
     */
    public abstract CymeRexTableModel createModel(int positionsCount, CymeRexAdapter pageContext);

    @Override
    public int getRowPadding() {
        // In impact builds the row padding equals the general gap.
        return AppType.impact() ? getGapSize() : super.getRowPadding();
    }

    public ColumnRenderer createSubsectionHolder(View view) {
        return AppType.impact() ? new IaPartitionHolder(view) : new SubsectionViewHolder(view);
    }

    public void scheduleSetExpanded(final boolean isExpanded) {
        // Posted to the UI thread, so it may be called from another thread; the flag is applied
        // later.
        postToUiThread(() -> CymeRexAdapter.this.setAllExpanded(isExpanded));
    }

    @Override
    public int getRowViewType(ColumnItem row) {
        // Every row is cast to CymeRexRow, so any other ColumnItem here throws ClassCastException.
        return getPartitionedRowViewType((CymeRexRow) row);
    }

    public abstract String getConvertCurrencyFaq();

    /** Whether the portfolio web widget row is shown above the partitions; none by default. */
    public boolean isPortfolioWidgetShown() {
        return false;
    }

    @Override
    public RowLayout getColumnGroupForType(int type) {
        // Cash rows (14) use the cash column layout; pie (11) and wizard (12) have no column
        // group, because onCreateViewHolder inflates them as whole layouts.
        if (14 == type) {
            return LayoutManager.getCashRowLayout(true);
        } else if (11 == type || 12 == type) {
            return null;
        }
        return super.getColumnGroupForType(type);
    }

    @Override
    public List getExtraRows() {
        // The extra rows are the marker indices that refreshSectionMarkers stores in the model.
        return getPartitionModel().getItems2();
    }

    public PortfolioView getPortfolioActivity() {
        return (PortfolioView) getTableContext();
    }

    /**
     * These numbers are shared with getColumnGroupForType, createRowCellHandlers,
     * onCreateViewHolder, both createRowViewHolder overloads and createLabelView; changing one
     * means changing all of them. Example: a POSITION row gives 3 in impact builds and 4
     * otherwise.
     */
    public int getPartitionedRowViewType(CymeRexRow row) {
        switch (row.resolveType()) {
            case CASH_HEADER_ROW:
                return 15;
            case CASH:
                return 14;
            case POSITION:
                return AppType.impact() ? 3 : 4;
            case SUBSECTION:
                return 10;
            case SECTION: {
                // A section row gives 24, the hidden-section layout, when the model's hasData
                // returns true, and 9 otherwise.
                boolean empty = getPartitionModel().hasData();
                return empty ? 24 : 9;
            }
            case WIZARD:
                return 12;
            case METALS_HEADER_ROW:
                return 18;
            case PIE:
                return 11;
            case LEG:
                return 13;
            default:
                return super.getRowViewType(row);
        }
    }

    @Override
    public int getFixedLeadingWidth() {
        // In impact builds the fixed leading width equals the gap.
        return AppType.impact() ? getGapSize() : super.getFixedLeadingWidth();
    }

    public final void setAllExpanded(boolean isExpanded) {
        // Does nothing while there is no table context; otherwise the flag is passed straight to
        // the activity's setEmptyState.
        if (getTableContext() != null) {
            getPortfolioActivity().setEmptyState(isExpanded);
        }
    }

    public SectionViewHolder createSectionHolder(View view, ColumnGroupHolder table, HeaderHolder holder) {
        return new SectionViewHolder(view, holder, table);
    }

    public void onRowClicked(int position) {
        // Clicks are dropped while a partitioned animation is still running or while the model
        // reports all rows expanded.
        if (hasRunningAnimation(recyclerView)) {
            CommonUtils.logWarning(" click on row index=" + position + " ignoring since haveRunningAnimation");
            return;
        }

        if (getPartitionModel().isAllExpanded()) {
            CommonUtils.logWarning(" click on row index=" + position + " ignoring since animating");
            return;
        }

        CymeRexRow row = (CymeRexRow) getSortedRow(position);
        CommonUtils.logDebug(" click on row(index=" + position + "): " + row);
        // Hidden rows take no click action at all: no animation and no activity callback.
        if (BaseRowItem.isHidden(row)) {
            return;
        }

        String rowName = row.getId();
        // The animation is named by the row id, so animateExpand can tell which row a running
        // animation belongs to.
        PartitionedRowsAnimation animation = new PartitionedRowsAnimation(rowName, recyclerView);
        // The model adds the affected rows to the animation; this call passes true, while
        // animateExpand passes false.
        getPartitionModel().updateRow(position, row, animation, true);

        // Markers are recomputed once the row changes have settled, because the displayed rows
        // differ after the update.
        animation.addFinishCallback(new Runnable() {

            @Override
            public void run() {
                refreshSectionMarkers();
            }
        });

        Position item = row.getPortfolioItem();

        // Only rows that carry a portfolio position are reported to the activity.
        if (null != item) {
            getPortfolioActivity().onRowClick(position, row, item);
        }

        // When the model added no rows, nothing is animated and the finish callbacks run at once,
        // so the markers are still refreshed.
        if (animation.hasRows()) {
            recyclerView.startAnimation(animation);
        } else {
            animation.runFinishCallbacks();
        }
    }

    public int getGapSize() {
        // Outside impact builds the gap is 0, which turns the width and padding adjustments into
        // no-ops.
        return AppType.impact() ? StringResources.getDimensionPixelSize(R.dimen.general_gap) : 0;
    }

    public CymeRexTableModel getPartitionModel() {
        return (CymeRexTableModel) getTableModel();
    }

    public void resetState() {
        resetSortedRows();
    }

    @Override
    public void onDataReset() {
        super.onDataReset();
        // The base reset runs first, then the model's partitions are cleared.
        getPartitionModel().clearPartitions();
    }

    public void animateExpand(final boolean expanded, final int index, final Runnable callback) {
        CommonUtils.logWithFlag("PPA animateExpand(expand=" + expanded + "; index=" + index + ")", true);

        int itemCount = getItemCount();
        // The index must lie in [0, itemCount); for example, with 5 items an index of 5 only logs
        // an error, and the caller's callback never runs.
        if (itemCount > index && index >= 0) {
            CymeRexRow row = (CymeRexRow) getSortedRow(index);
            boolean isDebugLog = Control.isDebugEnabled();
            if (isDebugLog) CommonUtils.logWarning(" got row: " + row);

            String rowName = row.getId();
            CymeRexTableModel model = getPartitionModel();
            PartitionedRowsAnimation animation = getRunningAnimation(recyclerView);
            // When an animation is still running, it is cancelled and the same call is posted to
            // the UI queue again to retry; same row or different row changes only the log message.
            if (null != animation && !animation.hasEnded()) {
                String animationRowName = animation.getName();

                if (!StringUtils.isEqual(animationRowName, rowName)) { // different rows
                    CommonUtils.logError("animation is running for another row. animationRowId=" + animationRowName + ", requested=" + rowName);
                } else {
                    if (isDebugLog) CommonUtils.logWarning(" animation already running for this row. canceling");
                }

                animation.cancel();
                model.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.logWarning("restarting animateExpand(index=" + index + ")");
                        animateExpand(expanded, index, callback);
                    }
                });
                return;
            } else if (isDebugLog) {
                CommonUtils.logWarning(" no animation already running - fine");
            }

            // The view mode is set before the new animation is built and filled by updateRow.
            model.setViewMode(index);

            animation = new PartitionedRowsAnimation(rowName, recyclerView);
            model.updateRow(index, row, animation, false);

            // Both the caller's callback and the marker refresh are attached to the new animation,
            // so each runs when it finishes, or at once when it holds no rows.
            animation.addFinishCallback(callback);
            animation.addFinishCallback(new Runnable() {

                @Override
                public void run() {
                    refreshSectionMarkers();
                }
            });

            if (animation.hasRows()) {
                recyclerView.startAnimation(animation);
            } else {
                animation.runFinishCallbacks();
            }

        } else {
            CommonUtils.logError("animateExpand(index=" + index + ") invalid index. rowsCount=" + itemCount);
        }
    }

    public void setRecyclerView(OneWayScrollPaceableRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public final List wrapHolderInList(View view, int viewType, ColumnRenderer columnRenderer) {
        // Cell width is applied to the view before the renderer is returned in its one-element
        // list.
        applyCellWidth(view, viewType, columnRenderer);
        List<ColumnRenderer> holders = new ArrayList<>();
        holders.add(columnRenderer);
        return holders;
    }

    @Override
    public BaseTableModel createModel(BaseFixedColumnTableModelAdapter pageContext) {
        // Passes the activity's position count to the subclass factory; pageContext must be a
        // CymeRexAdapter.
        return createModel(getPortfolioActivity().getPositionCount(), (CymeRexAdapter) pageContext);
    }

    /**
     * A marker is the index of a SECTION or SUBSECTION row whose next row is neither of these.
     * Example: [SECTION, SUBSECTION, POSITION, POSITION, SECTION] gives only [1]; index 0 is
     * followed by a subsection, and index 4 is the last row.
     */
    public void refreshSectionMarkers() {
        List<Integer> markers = new ArrayList<>();

        List rows = getDisplayedRows();
        for (int i = 0; i < rows.size(); i++) {
            CymeRexRow row = (CymeRexRow) rows.get(i);
            CymeRexRowType rowType = row.resolveType();

            // The i < size - 1 check keeps the last row from being marked and stops the read of i
            // + 1 from going past the end.
            if ((rowType == CymeRexRowType.SUBSECTION || row.resolveType() == CymeRexRowType.SECTION) && i < rows.size() - 1) {
                CymeRexRow nextRow = (CymeRexRow) rows.get(i + 1);
                if (nextRow.resolveType() != CymeRexRowType.SECTION && nextRow.resolveType() != CymeRexRowType.SUBSECTION) {
                    markers.add(i);
                }
            }
        }

        List currentMarkers = getPartitionModel().getItems2();
        // The model and layout manager are updated only when the new list differs from the stored
        // one; a null stored list always counts as different.
        boolean markersEquals =
                null != currentMarkers && markers.size() == currentMarkers.size() && Objects.equals(currentMarkers, markers);

        if (!markersEquals) {
            getPartitionModel().setItems(markers);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Only a FixedColumnTableLayoutManager is told that the markers changed; any other
            // layout manager is left alone.
            if (layoutManager instanceof FixedColumnTableLayoutManager) {
                ((FixedColumnTableLayoutManager) layoutManager).onMarkersChanged();
            }
        }
    }

    @Override
    public RowExpander createDefaultExpandLogic() {
        return new PartitionedRowHandler();
    }

    @Override
    public int getTableWidth() {
        // The gap is subtracted on both sides; for example, a width of 1080 with a 16 px gap gives
        // 1048.
        return super.getTableWidth() - 2 * getGapSize();
    }

    @Override
    public RowHolder createRowViewHolder(View view, HeaderHolder headerHolder, FooterHolder footerHolder, int viewType) {
        // In impact builds cash rows get a button-capable holder; every other case gets a plain
        // RowHolder.
        if (viewType == 14 && AppType.impact()) {
            return new IaButtonViewHolder(this, view, headerHolder, footerHolder);
        }
        return new RowHolder(view, headerHolder, footerHolder);
    }

    @Override
    public List createRowCellHandlers(boolean useRenderers, View view, RowLayout rowDef, int viewType) {
        switch (viewType) {
            case 9: {
                // Section (9), subsection (10) and hidden section (24) each get one renderer
                // chosen by build type; width is applied in wrapHolderInList.
                ColumnRenderer sectionHolder = AppType.impact() ? new AccountRowHolder(view) : new cymerex.SectionViewHolder(view);
                return wrapHolderInList(view, viewType, sectionHolder);
            }
            case 10:
                return wrapHolderInList(view, viewType, createSubsectionHolder(view));
            case 24: {
                ColumnRenderer sectionHolder = AppType.impact() ? new IaSingleViewHolder(view) : new SingleViewHolder(view);
                return wrapHolderInList(view, viewType, sectionHolder);
            }
            default:
                return super.createRowCellHandlers(useRenderers, view, rowDef, viewType);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Section kinds go through createSectionViewHolder; pie, leg and wizard rows inflate whole
        // layouts; 18 and 15 build FAQ headers, and only 15 carries the convert-currency FAQ text
        // and header string.
        switch (viewType) {
            case 10: {
                return createSectionViewHolder(parent, viewType, SUBSECTION_ROW_LAYOUT);
            }
            case 9: {
                return createSectionViewHolder(parent, viewType, SECTION_ROW_LAYOUT);
            }
            case 24: {
                return createSectionViewHolder(parent, viewType, HIDDEN_SECTION_ROW_LAYOUT);
            }
            case 11:
                return createLayoutHolder(parent, viewType, R.layout.partitioned_portfolio_pie_row);
            case 13:
                return createLayoutHolder(parent, viewType, R.layout.expander_leg_row);
            case 12:
                return createLayoutHolder(parent, viewType, R.layout.partitioned_portfolio_wizard_row);
            case 18:
                return createFaqHolder(parent, viewType, HEADER_ROW_LAYOUT, true, null, 0);
            case 15:
                return createFaqHolder(parent, viewType, HEADER_ROW_LAYOUT, true, getConvertCurrencyFaq(), R.string.CONVERT_CURRENCY_FAQ_HEADER);
            case 14:
                // In impact builds the cash row is inflated and given column cells; otherwise the
                // whole cash layout is used as is.
                if (AppType.impact()) {
                    RowLayout rowLayout = getColumnGroupForType(viewType);

                    View childContainer = inflateView(CASH_ROW_LAYOUT, parent);
                    return createRowHolder(childContainer, rowLayout, viewType);
                }
                return createLayoutHolder(parent, viewType, CASH_ROW_LAYOUT);
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public TableHelper createSortModel(Context ctx) {
        return new TableHelper(ctx, this, false);
    }

    @Override
    public boolean hasLeadingRow() {
        return false;
    }

    @Override
    public int getUsableWidth() {
        // As in getTableWidth, one gap is removed on each side.
        return super.getUsableWidth() - getGapSize() * 2;
    }

    @Override
    public RowHolder createRowViewHolder(int viewType, View view, HeaderHolder headerHolder) {
        // In impact builds the cash header (15) gets the button row holder; it has no footer in
        // either case.
        if (AppType.impact() && viewType == 15) {
            return new IaButtonRowHolder(this, view, headerHolder, null);
        }
        return new RowHolder(view, headerHolder, null);
    }

    /**
     * Expand logic that routes row binding, data changes and subscription ownership back to the
     * outer adapter.
     */
    public class PartitionedRowHandler extends RowExpander {

        /**
         * Only POSITION rows get a footer renderer; for every other type this returns null.
         */
        public ColumnRenderer createPositionHolder(View convertView, CymeRexRow row) {
            CymeRexRowType type = row.resolveType();
            if (type == CymeRexRowType.POSITION) {
                return new QuoteDetailRowHolder(convertView);
            }
            return null;
        }

        public void onRowUpdated(CymeRexRow row) {
            CymeRexAdapter.this.openRowDetails(row);
        }

        @Override
        public ColumnRenderer createLabelView(View convertView, int type) {
            // Type 4 is the position type used outside impact builds.
            if (4 == type) {
                // The legs label is found once, when the holder is created, in the parent of
                // convertView, which must therefore already be attached to a ViewGroup.
                View legsLabel = ((ViewGroup) convertView.getParent()).findViewById(R.id.legs_label);
                return new QuoteDetailRowHolder(convertView) {
                    @Override
                    public void bindData(ColumnItem row) {
                        super.bindData(row);
                        ExpanderChartCell filter = (ExpanderChartCell) row.getFilter();
                        // The legs label is shown only when the row's filter cell holds a bag
                        // contract; a null filter hides it.
                        boolean isExpandable = null != filter ? filter.getRecord().getContractInfo().isBag() : false;
                        BaseUIUtil.setVisibleOrGone(legsLabel, isExpandable);
                    }
                };
            } else if (14 == type && !AppType.impact()) {
                // Cash rows get this renderer only outside impact builds, where onCreateViewHolder
                // inflates the whole cash layout.
                return new CashRowViewHolder(CymeRexAdapter.this.getActivity(), convertView);
            }

            return null;
        }

        @Override
        public ColumnRenderer createFooterView(View view, ColumnItem item) {
            return createPositionHolder(view, (CymeRexRow) item);
        }

        @Override
        public boolean canExpand(int viewType, List rows) {
            // After the base decision, the expanded row key becomes the model's filter; the result
            // itself is not changed.
            boolean canExpand = super.canExpand(viewType, rows);
            CymeRexAdapter.this.getPartitionModel().setFilter(getExpandedRowKey());
            return canExpand;
        }

        @Override
        public SubscriptionOwner getOwner() {
            return CymeRexAdapter.this.getPortfolioModel().getPageModel();
        }

        @Override
        public void onDataChanged() {
            CymeRexAdapter.this.onFooterUpdate();
        }

        @Override
        public void onRowBound(ColumnItem row) {
            // Each bound row is passed to openRowDetails on the outer adapter.
            onRowUpdated((CymeRexRow) row);
        }
    }

    /**
     * Holder for section and subsection rows, with a toggle that shows a title only when the row
     * is expandable.
     */
    public class SectionViewHolder extends RowHolder {
        public final ColumnGroupHolder toggleListener;

        public SectionViewHolder(View view, HeaderHolder headerHolder, ColumnGroupHolder listener) {
            super(view, headerHolder, null);
            toggleListener = listener;
        }

        @Override
        public void bind(ColumnItem item, int pos) {
            bindRow((CymeRexRow) item, pos);
        }

        /**
         * A section counts as expandable only when it has no sub-rows and is expanded; a
         * subsection counts when it is expanded; every other type gives false.
         */
        public final boolean isExpandable(CymeRexRow row) {
            boolean result = false;
            CymeRexRowType rowType = row.resolveType();
            if (CymeRexRowType.SECTION == rowType) {
                CymeRexRow.SectionRow sectionRow = row.getSection();
                if (CommonUtils.isCollectionEmpty(sectionRow.getSubRows()) && sectionRow.isExpanded()) {
                    result = true;
                }
            } else if (CymeRexRowType.SUBSECTION == rowType) {
                CymeRexRow.SubsectionRow subsection = row.getSubsection();
                result = subsection.isExpanded();
            }
            return result;
        }

        public void bindRow(CymeRexRow row, int pos) {
            // The base binding runs first; then the toggle is either bound to this position or has
            // its title hidden.
            super.bind(row, pos);
            if (isExpandable(row)) {
                toggleListener.bind(pos);
            } else {
                toggleListener.hideTitle();
            }
        }
    }
}
