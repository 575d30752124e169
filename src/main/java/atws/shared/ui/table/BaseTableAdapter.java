/*
 * Feeds a ListView with table rows and lays out the matching header. Rows come from getSourceRows,
 * are sorted by the table helper into a cache, may be narrowed by a predicate, and are served
 * through getCount, getItem and getView. Each row view is tagged with a list of cell renderers
 * whose first entry records the row layout's id and version, so recycled views are rebuilt only
 * when the layout changed. Data changes funnel into onFooterUpdate, which posts rebuildRows plus
 * notifyDataSetChanged to the UI thread, paced by paceHandler so bursts collapse into one update
 * per pace period. Header and cell widths are percentages of the available width plus a leftover
 * share from computeAutoColumnWidth, and sort choices live in static maps shared by every adapter.
 */
package atws.shared.ui.table;

import app.logging.Stopwatch;
import app.logging.StringUtils;

import app.model.ColumnItem;

import app.partition.portfolio.PortfolioRowHolder;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.TagIds;
import app.resources.ViewIds;

import resources.StringResources;

import atws.activity.base.BaseFragmentHost;

import atws.shared.sydalio.WebAppColumn;
import atws.shared.ui.component.LayoutTimingLog;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;

import control.Control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import utils.CommonUtils2;
import utils.TwsLocalBroadcastObserver;

public abstract class BaseTableAdapter extends BaseAdapter implements TableEventListener {

    // runs a pending paced update once the pace period has elapsed
    public final Handler paceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Once the host has no activity the pending update is dropped, and the pending flag is
            // left as it was.
            if (getActivity7() == null) {
                return true;
            }
            boolean pendingExecution = isPacedPending(BaseTableAdapter.this);
            setPacedPending(BaseTableAdapter.this, false);
            if (pendingExecution) {
                immediateUpdate.run();
                if (Control.isDebugEnabled()) {
                    logTable("Table paced update executed", true);
                }
            }
            return true;
        }
    });

    /**
     * Created once so the same instances are posted each time; immediateUpdate logs when debugging
     * is on, while postedUpdate, used by onRefreshHeader, does not.
     */
    public Runnable immediateUpdate = this::runUpdate;
    public Runnable postedUpdate = this::runUpdateNoLog;

    public final LayoutInflater inflater;
    public final int rowResId;
    public final RowLayout rowLayout;

    /**
     * Rows in display order; when null, getRows2 reads straight from getSourceRows. Filled by
     * sorting (updateRowList, acceptRowList, applySortState) or by copying (onScrollEnd), and
     * emptied by clearRows.
     */
    public List cachedRows;

    /**
     * When set, getVisibleRows serves filteredRows instead of the cached rows, and filteredRows
     * changes only when refreshFilteredRows runs.
     */
    public Predicate rowFilter;
    public List filteredRows;

    public Drawable background = null;

    public final sort.TableHelper tableHelper;
    /**
     * Static, so sort choices outlive the adapter and are shared by all tables; keys come from
     * layoutKey, and both maps are written together by saveSorting and emptied together by
     * clearSavedSorting.
     */
    public static final Map savedSortColumns = new HashMap<>();
    public static final Map savedSortAscending = new HashMap<>();

    public final RowExpander expandLogic;
    public final ViewHost tableContext;
    /**
     * Written by paceHandler and onFooterUpdate; volatile so a write made on one thread is seen on
     * another.
     */
    public volatile boolean paceRequested;
    /**
     * Range of list positions, inclusive at both ends, set by setViewport; -1 means no viewport
     * yet, and then setColumnOrder, setSelectedRow and refreshRow request an update at once
     * instead of checking visibility.
     */
    public int viewportStart = -1;
    public int viewportEnd = -1;
    /**
     * Milliseconds between paced updates; 0 turns pacing off so every onFooterUpdate posts an
     * update.
     */
    public long pacePeriod = 0;
    /**
     * Row count seen by the previous onFooterUpdate; a different count bypasses pacing. It starts
     * at -1, so the first call always updates at once.
     */
    public int lastRowCount = -1;

    /**
     * Debug counters for cell inflation, reported by buildCells at most about once per second.
     */
    public long lastInflateLogTime = System.currentTimeMillis();
    public int inflatedCellCount = 0;

    /**
     * Switches for all adapters: paceDisabled makes setPacePeriod ignore new periods, and
     * directRefreshEnabled lets openRowDetails rebind a visible row in place instead of requesting
     * a full update.
     */
    public static boolean paceDisabled;
    public static boolean directRefreshEnabled = true;

    public ListView listView;

    /**
     * Timing counters used by openRowDetails only while LayoutTimingLog.enabled is set.
     */
    public static Stopwatch notifyStopwatch = new Stopwatch();
    public static Stopwatch runnableStopwatch = new Stopwatch();
    public static int offscreenNotifyCount;

    public BaseTableAdapter(Activity activity, int rowResId, RowLayout rowLayout) {
        this(new ViewHost.ActivityViewHost(activity), rowResId, rowLayout);
    }

    public BaseTableAdapter(BaseFragmentHost activity, int rowResId, RowLayout rowLayout) {
        this(new ViewHost.FragmentViewHost(activity), rowResId, rowLayout);
    }

    /**
     * createExpandLogic and createHelper are called here, before subclass field initializers run,
     * so overrides must not depend on subclass fields. The inflater and the header background come
     * from the host activity, which must therefore exist at construction.
     */
    public BaseTableAdapter(ViewHost tableContext, int rowResId, RowLayout rowLayout) {
        super();
        this.tableContext = tableContext;
        this.rowResId = rowResId;
        this.rowLayout = rowLayout;
        Activity activity = tableContext.getActivity5();
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.expandLogic = createExpandLogic();
        if (expandLogic == null) {
            CommonUtils2.logWarning("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }
        this.tableHelper = createHelper(activity);
        background = AppCompatResources.getDrawable(activity, ResourceIds.headerBackground);
        // The inset-change listener is tied to the host's view lifecycle; a host without a
        // lifecycle owner gets no header relayout on inset changes.
        LifecycleOwner owner = tableContext.getViewLifecycleOwner();
        if (owner != null) {
            owner.getLifecycle().addObserver(new TwsLocalBroadcastObserver(
                    Collections.singletonList("atws.INSET_CHANGE"),
                    (utils.TwsLocalBroadcastReceiver.IntentCallback) this::onInsetChange));
        }
    }

    /**
     * A forced refresh_ with no row view and no row lays out the host's header again even when its
     * recorded layout version is current.
     */
    public final Unit onInsetChange(Context context, Intent intent) {
        refresh_(null, null, true);
        return Unit.INSTANCE;
    }

    public static void clearSavedSorting() {
        savedSortColumns.clear();
        savedSortAscending.clear();
    }

    /**
     * Returns the layout descriptor key, suffixed with "_" and the parameter when one is given:
     * key "K" and parameter "p" give "K_p". Without a layout it returns null, which makes
     * saveSorting log and skip and restoreSorting do nothing.
     */
    private String layoutKey(String fromParam) {
        RowLayout rl = getLayout();
        if (rl == null) {
            return null;
        }
        String layoutKey = rl.getDescriptor().getKey();
        if (StringUtils.isNotEmpty(fromParam)) {
            layoutKey += "_" + fromParam;
        }
        return layoutKey;
    }

    /**
     * Without a viewport or with no indexes an update is requested at once; otherwise the check is
     * posted to the UI thread and a single update is requested when any given index lies inside
     * the viewport.
     */
    public void setColumnOrder(int[] newColumnOrder) {
        if (viewportStart == -1 || newColumnOrder.length == 0) {
            onFooterUpdate();
            return;
        }
        postToListView(new Runnable() {
            @Override
            public void run() {
                for (final int columnNdx : newColumnOrder) {
                    if (isVisiblePosition(BaseTableAdapter.this, columnNdx)) {
                        onFooterUpdate();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Left plus right padding, subtracted from the widths the layout code computes.
     */
    public static int horizontalPadding(ViewGroup row) {
        return row.getPaddingRight() + row.getPaddingLeft();
    }

    /**
     * Text cells are baseline-aligned to the spacer cell and get the header's top and bottom
     * padding. The header's sole child is pinned to the parent start; any other cell is placed
     * after the view whose id is one less than its own, which for the second and later generated
     * cells is the cell before.
     */
    private static void setCellWidth(ViewGroup header, View cell, int width) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cell.getLayoutParams();
        params.width = width;
        if (cell instanceof TextView) {
            params.addRule(RelativeLayout.ALIGN_BASELINE, ViewIds.headerSpacerCell);
            cell.setPaddingRelative(cell.getPaddingStart(),
                    StringResources.getDimensionPixels(DimenRes.headerTopPadding),
                    cell.getPaddingEnd(),
                    StringResources.getDimensionPixels(DimenRes.headerVerticalPadding));
        }

        if (header.getChildCount() == 1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        } else {
            params.addRule(RelativeLayout.END_OF, cell.getId() - 1);
        }
    }

    /**
     * The spacer is centred vertically at the start of the header; layoutHeaderRow adds it before
     * the first generated cell and gives it the header's vertical padding, and text cells align to
     * its baseline.
     */
    private void addSpacerCell(ViewGroup headerGroup) {
        View spacer = inflater.inflate(LayoutIds.headerSpacer, headerGroup, false);
        headerGroup.addView(spacer);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) spacer.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        params.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
    }

    /**
     * Subclass hooks: extraHeaderCells is the child-row count used for expanded rows under secure
     * display, where 0 means none, and extraSpacingWidth widens the trailing header spacer.
     */
    public int extraHeaderCells() {
        return 0;
    }

    public int extraSpacingWidth() {
        return 0;
    }

    /**
     * A new filter takes effect only after refreshFilteredRows runs; setting null makes
     * getVisibleRows fall back to all rows at once.
     */
    public void setRowFilter(Predicate rowFilter) {
        this.rowFilter = rowFilter;
    }

    public List<TableColumn> getColumns() {
        return rowLayout.getColumns();
    }

    public abstract void rebuildRows();

    public static void logTable(String msg, boolean printThread) {
        logDebug(msg, printThread);
    }

    /**
     * Refilters, then requests an update; returns whether the filtered row count changed.
     */
    public boolean refreshAndNotify() {
        boolean filteredSizeChanged = refreshFilteredRows();
        onFooterUpdate();
        return filteredSizeChanged;
    }

    /**
     * Must be called on the UI thread; the rebuild is still posted, so it runs after the current
     * message.
     */
    public void onRefreshHeader() {
        BaseUIUtil.checkUiThread();
        postToListView(postedUpdate);
    }

    /**
     * rebuildRows comes first so getCount and getView see the new rows when the list reacts to the
     * notification.
     */
    private void runUpdate() {
        rebuildRows();
        notifyDataSetChanged();
        if (Control.isDebugEnabled()) {
            logDebug("Update", false);
        }
    }

    private void runUpdateNoLog() {
        rebuildRows();
        notifyDataSetChanged();
    }

    public static boolean isPacedPending(BaseTableAdapter m) {
        return m.paceRequested;
    }

    public static void setPacedPending(BaseTableAdapter adapter, boolean requested) {
        adapter.paceRequested = requested;
    }

    public static LayoutInflater inflaterOf(BaseTableAdapter adapter) {
        return adapter.inflater;
    }

    public static ListView listViewOf(BaseTableAdapter adapter) {
        return adapter.listView;
    }

    public static boolean isVisiblePosition(BaseTableAdapter adapter, int position) {
        return adapter.isPositionInViewport(position);
    }

    /**
     * Stores column name and direction under the layout key; a later call for the same key
     * overwrites both.
     */
    public void saveSorting(String layout, String columnName, Boolean ascending) {
        String realLayout = layoutKey(layout);
        if (StringUtils.isEmpty(realLayout)) {
            CommonUtils2.logError("Failed to save sorting since layout is unknown.");
            return;
        }
        savedSortColumns.put(realLayout, columnName);
        savedSortAscending.put(realLayout, ascending);
    }

    /**
     * Does nothing without an expander; otherwise hands the rows to the expander's
     * collapseExpanded and redraws the list.
     */
    public void setExpandedRows(List rows) {
        if (RowExpander.isPresent(expandLogic)) {
            expandLogic.collapseExpanded(rows);
            notifyDataSetChanged();
        }
    }

    /**
     * A null row makes refresh_ lay out the host's header rather than a row's.
     */
    public void refreshView(View rowView) {
        bindRowView(rowView, null);
    }

    public void bindRowView(View vh, final ColumnItem row) {
        refresh_(vh, row, false);
    }

    @Override
    public boolean applyColumnSettings(TableColumn col, Boolean fromParam, boolean saveKey, boolean notifyBrodcaster) {
        refreshAll();
        return true;
    }

    /**
     * The container's tag records the layout version it was last laid out for; without
     * isForceUpdate an unchanged version returns early, and only the version is compared, not the
     * layout id. An out-of-date container also has its height set to 0 in adapters without paced
     * updates. With no row, the host's header cells are sized to the screen width first; with a
     * row, that row's layout drives layoutHeaderRow, otherwise the adapter's own layout.
     */
    public void refresh_(View rowView, ColumnItem row, boolean isForceUpdate) {

        ViewGroup container = getRowContainer(rowView);
        if (container != null) {
            LayoutVersionHolder currentVersion = (LayoutVersionHolder) container.getTag();
            if (!isForceUpdate && (currentVersion != null && LayoutVersionHolder.versionOf(currentVersion) == rowLayout.getVersion())) {
                return;
            } else {
                container.setTag(new LayoutVersionHolder(rowLayout));
                if (!isPacedUpdateEnabled()) {
                    container.getLayoutParams().height = 0;
                    container.setLayoutParams(container.getLayoutParams());
                }
            }
        }

        RowLayout effectiveLayout = null;
        if (row == null) {
            layoutHeaderCells(ScreenMetrics.getWidth(tableContext.getActivity5()));
        } else {
            effectiveLayout = getRowLayout(row);
        }
        layoutHeaderRow(rowView, effectiveLayout);
    }

    /**
     * Returns whatever the host's postToUi reports.
     */
    public boolean postToListView(Runnable runner) {
        return tableContext.postToUi(runner);
    }

    /**
     * Snapshot of a row layout's id and version at creation. It is the first entry of every holder
     * list buildRowHolders builds and is also stored as a header container's tag, so
     * isLayoutOutdated and refresh_ can compare it with the layout's current values. It renders
     * nothing.
     */
    public static class LayoutVersionHolder extends ColumnRenderer {
        public final String layoutId;
        public final int version;

        public LayoutVersionHolder(RowLayout rowLayout) {
            super(null);
            layoutId = rowLayout.getLayoutId();
            version = rowLayout.getVersion();
        }

        public final String getLayoutId() {
            return layoutId;
        }

        public final int getVersion() {
            return version;
        }

        public static String layoutIdOf(LayoutVersionHolder layoutVersionHolder) {
            return layoutVersionHolder.getLayoutId();
        }

        public static int versionOf(LayoutVersionHolder layoutVersionHolder) {
            return layoutVersionHolder.getVersion();
        }

        @Override
        public void bindData(ColumnItem row) {
        }

        @Override
        public String toString() {
            return "LayoutVersionHolder{" +
                    "layoutId='" + layoutId + '\'' +
                    ", version=" + version +
                    '}';
        }
    }

    /**
     * The expanded row among the visible rows, or null when there is no expander.
     */
    public ColumnItem getSelectedRow() {
        return RowExpander.isPresent(expandLogic) ? expandLogic.getExpandedRow(getVisibleRows()) : null;
    }

    /**
     * Index within the visible, filtered rows of the first row the filter accepts; -1 when none
     * does or there are no rows.
     */
    public int findRowIndex(RowFilter filterImpl) {
        List rows = getVisibleRows();
        for (int i = 0; i < rows.size(); ++i) {
            ColumnItem row = (ColumnItem) rows.get(i);
            if (filterImpl.accept(row)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDataChanged() {
        refreshView(null);
    }

    /**
     * Chooses between immediate and paced updates. A changed row count, or pacePeriod 0, posts an
     * update at once. Otherwise the first call in a quiet period posts at once and starts the pace
     * timer, and later calls within the period only mark an update pending, which paceHandler runs
     * when the timer fires. With pacePeriod 500, calls at 0, 100 and 300 ms give one update at 0
     * and one at about 500.
     */
    public void onFooterUpdate() {
        int count = getCount();
        if (count != lastRowCount) {
            if (Control.isDebugEnabled()) {
                logDebug("rows num changed - notify without pace (" + lastRowCount + "->" + count + ")", true);
            }
            postToListView(immediateUpdate);
        } else if (pacePeriod == 0) {
            postToListView(immediateUpdate);
        } else if (!paceHandler.hasMessages(1)) {
            postToListView(immediateUpdate);
            setPacedPending(this, false);
            paceHandler.sendEmptyMessageDelayed(1, pacePeriod);
            if (Control.isDebugEnabled()) {
                logDebug("Table executed pacer started", true);
            }
        } else {
            setPacedPending(this, true);
        }
        // Stored after the decision, so the next call compares against this count.
        lastRowCount = count;
    }

    private static void logDebug(String s, boolean withThreadName) {
        CommonUtils2.logWithFlag("BaseTableAdapter:" + s, withThreadName);
    }

    public RowLayout getLayout() {
        return rowLayout;
    }

    /**
     * A changed period while the timer runs restarts it with the new delay counted from now, not
     * from the original start. When paceDisabled is set the call is ignored and the old period
     * stays.
     */
    public void setPacePeriod(long pacePeriod) {
        if (paceDisabled)
            return;
        if (pacePeriod != this.pacePeriod && paceHandler.hasMessages(1)) {
            paceHandler.removeMessages(1);
            paceHandler.sendEmptyMessageDelayed(1, pacePeriod);
        }
        this.pacePeriod = pacePeriod;
        if (Control.isDebugEnabled()) {
            logDebug("Pace set to:" + pacePeriod, false);
        }
    }

    /**
     * Afterwards every read goes straight to getSourceRows until something fills the cache again.
     */
    public void clearRows() {
        cachedRows = null;
    }

    /**
     * Binds the table to its data: the rows are rebuilt from the source and shown. Tables with a
     * model bind the model instead.
     */
    public void onDataReset() {
        // Runs synchronously on the calling thread, unlike onFooterUpdate, which posts.
        runUpdateNoLog();
    }

    /**
     * Unbinds the table from its data: it keeps showing a copy of the rows it shows now.
     */
    public void onScrollEnd() {
        // The copy keeps later changes to the source list from showing until the cache is replaced
        // or cleared.
        cachedRows = new ArrayList(getRows2());
    }

    /**
     * Shows the given rows: they are sorted into the shown list and the list view is refreshed.
     */
    public void acceptRowList(List rows) {
        // Does not refilter; with a row filter set, getVisibleRows still returns the previous
        // filteredRows.
        cachedRows = tableHelper.sortRows(rows);
        notifyDataSetChanged();
    }

    /**
     * New chart data of an expanded row: the expander puts it into the row showing it.
     */
    public void refreshItem(ExpanderChartCell cell) {
        // Ignored when there is no expander.
        if (RowExpander.isPresent(expandLogic)) {
            expandLogic.applyExpanderData(cell, getVisibleRows(), tableContext);
        }
    }

    /**
     * Sorts the source rows into the cache without notifying the list; refreshIfNeeded pairs it
     * with refiltering.
     */
    public void updateRowList() {
        cachedRows = tableHelper.sortRows(getSourceRows());
    }

    /**
     * Counts the filtered rows when a filter is set, otherwise the cached or source rows.
     */
    @Override
    public int getCount() {
        return getVisibleRows().size();
    }

    @Override
    public ColumnItem getItem(int position) {
        return (ColumnItem) getVisibleRows().get(position);
    }

    /**
     * The id is just the position, so ids do not follow a row when rows move.
     */
    @Override
    public long getItemId(int rowPos) {
        return rowPos;
    }

    /**
     * Non-selectable rows show the no-selection indicator and hide the expand arrow in getView.
     */
    @Override
    public boolean handleRowTap(ColumnItem row) {
        return row.isSelectable();
    }

    public void applySortOrder(sorting.SortOrder order) {
        expandLogic.applyExpanderData(order, getVisibleRows(), tableContext);
    }

    public sort.TableHelper getHelper() {
        return tableHelper;
    }

    /**
     * Called from the constructor, so an override runs before subclass fields are set.
     */
    public sort.TableHelper createHelper(Context context) {
        return new sort.TableHelper(context, this);
    }

    /**
     * Renderer for the child rows shown under an expanded row. Its constructor empties the given
     * container and inflates the child-row layout into it; with attachToRoot true the inflater
     * returns the container itself, so rowView is that container and the visibility set in
     * bindChildRows applies to it.
     */
    public class ChildRowsHolder extends ColumnRenderer {

        public final List rowHolders = new ArrayList();
        public final RowLayout layout;
        public final View rowView;
        public final ViewGroup childContainer;

        public ChildRowsHolder(ViewGroup header, RowLayout rowLayout, int childRowResId) {
            super(null);
            this.layout = rowLayout;
            header.removeAllViews();
            rowView = inflaterOf(BaseTableAdapter.this).inflate(childRowResId, header, true);
            childContainer = (ViewGroup) rowView.findViewById(ViewIds.childRows);
        }

        public static RowLayout layoutOf(ChildRowsHolder holder) {
            return holder.layout;
        }

        @Override
        public void bindData(ColumnItem row) {
            // Collapsed rows keep their old child views untouched.
            if (!row.isExpanded()) {
                return;
            }
            List children = row.getChildren();
            int childrenSize = children.size();
            int holderSize = rowHolders.size();
            int containerSize = childContainer.getChildCount();
            // Views are rebuilt when the child count, holder count and container child count
            // disagree: 3 children with 2 holders rebuild all three; equal counts reuse the
            // existing views and only rebind them.
            if (childrenSize != holderSize || holderSize != containerSize) {
                bindChildRows(children);
            }
            for (int ndx = 0; ndx < childrenSize; ndx++) {
                ColumnItem child = (ColumnItem) children.get(ndx);
                ChildRowHolder r = (ChildRowHolder) rowHolders.get(ndx);
                r.bindPosition(ndx, child);
            }
        }

        /**
         * Clears all holders and views, then inflates one view per child using that child's own
         * row resource; an empty list hides the whole child area instead.
         */
        public final void bindChildRows(List children) {
            rowHolders.clear();
            childContainer.removeAllViews();
            if (children.isEmpty()) {
                rowView.setVisibility(View.GONE);
            } else {
                Iterator iter = children.iterator();
                while (iter.hasNext()) {
                    ColumnItem sRow = (ColumnItem) iter.next();
                    int rowResId = BaseTableAdapter.this.getRowResId(sRow);
                    View convertView = inflaterOf(BaseTableAdapter.this).inflate(rowResId, childContainer, false);
                    childContainer.addView(convertView);
                    ChildRowHolder holder = new ChildRowHolder(convertView, sRow);
                    rowHolders.add(holder);
                }
                rowView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Renderer for one child row: its cells are built with the parent holder's layout, and
         * tapping it paints the row in the theme highlight colour and reports its row through
         * onRowSelected.
         */
        public class ChildRowHolder extends ColumnRenderer {
            public final List cells = new ArrayList();
            public final ColumnItem childRow;

            public ChildRowHolder(View view, ColumnItem sRow) {
                super(view);
                childRow = sRow;
                highlightColor = BaseUIUtil.getThemeColorForView(view, ColorRes.rowHighlightColor);
                BaseTableAdapter.this.buildCells(view, sRow, layoutOf(ChildRowsHolder.this), cells);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setBackgroundColor(highlightColorOf(ChildRowHolder.this));
                        BaseTableAdapter.this.onRowSelected(rowOf(ChildRowHolder.this));
                    }
                });
            }

            public final int highlightColor;

            public static int highlightColorOf(ChildRowHolder holder) {
                return holder.highlightColor;
            }

            public static ColumnItem rowOf(ChildRowHolder holder) {
                return holder.childRow;
            }

            @Override
            public void bindData(ColumnItem row) {
            }

            /**
             * Binds each cell with the position in the parent's child list and the row passed in;
             * the row stored at construction is used only for clicks.
             */
            @Override
            public void bindPosition(int position, ColumnItem row) {
                Iterator it = cells.iterator();
                while (it.hasNext()) {
                    ColumnRenderer cellView = (ColumnRenderer) it.next();
                    cellView.bindPosition(position, row);
                }
            }
        }
    }

    /**
     * Spreads unused screen width evenly over active columns. Percentages are taken of the smaller
     * screen dimension less padding and all column offsets, and whatever the full width less
     * padding exceeds their sum by is split per active column. With minimum dimension 1080, width
     * 1920, padding 40, offsets 40 and active columns at 40% and 60%: base 1000, used 400 plus
     * 600, full 1880, so each gets (1880-1000)/2 = 440. Returns 0 without active columns or spare
     * width.
     */
    public int computeAutoColumnWidth(List columns, ViewGroup header) {
        int horizontalPadding = horizontalPadding(header);
        int autoModeWidth = getAvailableWidth(tableContext.getActivity5()) - horizontalPadding;
        int fullWidth = ScreenMetrics.getWidth(tableContext.getActivity5()) - horizontalPadding;
        for (TableColumn column : (List<TableColumn>) columns) {
            autoModeWidth -= column.getOffset();
        }
        int autoModeColumns = 0;
        int usefulWidth = 0;
        for (TableColumn c : (List<TableColumn>) columns) {
            if (c.isActive()) {
                // Integer division per column truncates, so a few pixels may go to the auto share.
                usefulWidth += c.getWidth() * autoModeWidth / 100;
                ++autoModeColumns;
            }
        }
        if (autoModeColumns > 0 && fullWidth > usefulWidth) {
            return (fullWidth - usefulWidth) / autoModeColumns;
        } else {
            return 0;
        }
    }

    /**
     * Defaults to the smaller screen dimension, so percentage widths match in portrait and
     * landscape while the auto share absorbs the landscape surplus.
     */
    public int getAvailableWidth(Context context) {
        return ScreenMetrics.getMinDimension(context);
    }

    /**
     * Hooks for rows with their own layouts; the defaults return the adapter's single layout and
     * row resource.
     */
    public RowLayout getRowLayout(ColumnItem row) {
        return rowLayout;
    }

    public int getRowResId(ColumnItem row) {
        return getRowLayoutId(row);
    }

    /** The layout of the row's view; adapters with several row kinds give each its own. */
    public int getRowLayoutId(ColumnItem row) {
        return rowResId;
    }

    public abstract List getSourceRows();

    /**
     * With a filter set this is the list built by the last refreshFilteredRows.
     */
    public List getVisibleRows() {
        return rowFilter != null ? filteredRows : getRows2();
    }

    public final List getRows2() {
        List rows = cachedRows == null ? getSourceRows() : cachedRows;
        return rows;
    }

    public Activity getActivity7() {
        return tableContext.getActivity5();
    }

    public View findViewByIdInRow(int viewId) {
        return tableContext.findViewById(viewId);
    }

    /**
     * Asks the expander's canExpand about a position in the visible rows; isColumnVisible asks the
     * same question.
     */
    public boolean isRowVisible(int position) {
        return expandLogic.canExpand(position, getVisibleRows());
    }

    public void onExpandedIndicatorShown(View view) {
    }

    public void onRowSelected(ColumnItem selectedRow) {
    }

    /**
     * BaseAdapter reports one view type unless getViewTypeCount is overridden, so subclasses
     * returning other types must override it as well.
     */
    @Override
    public int getItemViewType(int position) {
        return getRowViewType(getItem(position));
    }

    public int getRowViewType(ColumnItem row) {
        return 0;
    }

    /**
     * Reuses convertView when its tagged holders still match the row's layout id and version. A
     * view with an outdated layout but the same row type is kept and only its cell group is
     * emptied; a changed row type, or no convertView, inflates a fresh view. Holders are rebuilt
     * in both cases and stored as the view's tag, which isLayoutOutdated reads on the next reuse.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ColumnItem row = getItem(position);
        boolean layoutVerNotMatched = convertView != null && isLayoutOutdated(row, convertView);
        boolean rowTypeNotMatched = convertView != null && isLayoutChanged(row, convertView);

        ArrayList holders = convertView == null ? null : (ArrayList) convertView.getTag();

        try {
            View rowView;
            ArrayList rowHolders;
            if (convertView == null || layoutVerNotMatched || rowTypeNotMatched) {
                if (layoutVerNotMatched && !rowTypeNotMatched) {
                    ViewGroup headerGroup = (ViewGroup) convertView.findViewById(ViewIds.rowCells);
                    if (headerGroup != null) {
                        headerGroup.removeAllViews();
                    }
                    rowView = convertView;
                } else {
                    rowView = inflaterOf(this).inflate(getRowResId(row), parent, false);
                }

                rowHolders = buildRowHolders(rowView, row);
                rowView.setTag(rowHolders);
                if (Control.isDebugEnabled()) {
                    logDebug("Table row inflated", true);
                }
            } else {
                rowView = convertView;
                rowHolders = holders;
            }

            // Tap handling drives two indicators in opposite ways: the no-selection mark shows
            // only for untappable rows, the expand arrow only for tappable ones.
            boolean handleTap = handleRowTap(row);

            View noselectionView = rowView.findViewById(ViewIds.noSelectionIndicator);
            if (noselectionView != null) {
                noselectionView.setVisibility(handleTap ? View.GONE : View.VISIBLE);
            }

            View expandArrowView = rowView.findViewById(ViewIds.expandArrow);
            if (expandArrowView != null) {
                if (handleTap) {
                    expandArrowView.setVisibility(View.VISIBLE);
                    onExpandedIndicatorShown(expandArrowView);
                } else {
                    expandArrowView.setVisibility(View.GONE);
                }
            }

            if (RowExpander.isPresent(expandLogic)) {
                updateCheckVisibility(row, rowView);
            }

            bindCells(rowView, row, rowHolders, position);
            return rowView;
        } catch (NullPointerException e) {
            CommonUtils2.logError("bz80887 error: position=" + position + "; row=" + row);
            CommonUtils2.logError(" layoutVerNotMatched=" + layoutVerNotMatched + "; rowTypeNotMatched=" + rowTypeNotMatched + "; convertView=" + convertView);
            if (convertView != null && holders != null) {
                CommonUtils2.logError(" inHolders=" + holders);
                CommonUtils2.logError(" rowLayout=" + getRowLayout(row));
                CommonUtils2.logError(" holders=" + (ArrayList) convertView.getTag());
            }
            throw e;
        }
    }

    /**
     * The expanded indicator follows the row's expanded flag; getView calls this only when an
     * expander exists.
     */
    public void updateCheckVisibility(ColumnItem row, View convertView) {
        View view = convertView.findViewById(ViewIds.expandedIndicator);
        if (view != null) {
            view.setVisibility(row.isExpanded() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Expects the tag to be a holder list whose first entry is a LayoutVersionHolder, as
     * buildRowHolders produces. A missing tag counts as outdated, and so does a different layout
     * id or version, each logged.
     */
    public final boolean isLayoutOutdated(ColumnItem row, View rowView) {
        ArrayList holders = (ArrayList) rowView.getTag();
        if (holders == null) {
            return true;
        }
        LayoutVersionHolder vh = (LayoutVersionHolder) holders.get(0);
        RowLayout rowLayout = getRowLayout(row);

        String rowLayoutId = rowLayout.getLayoutId();
        if (!StringUtils.areEqual(rowLayoutId, LayoutVersionHolder.layoutIdOf(vh))) {
            logDebug("layoutVerNotMatched: layout are different: rowLayout=" + rowLayoutId + "; LayoutVersionHolder=" + vh, true);
            return true;
        }

        int rowLayoutVersion = rowLayout.getVersion();
        if (rowLayoutVersion != LayoutVersionHolder.versionOf(vh)) {
            logDebug("layoutVerNotMatched: same layout but different versions rowLayout.version=" + rowLayoutVersion + "; LayoutVersionHolder=" + vh, true);
            return true;
        }
        return false;
    }

    /**
     * Default false; subclasses return true to force a freshly inflated view when a recycled view
     * was built for another row type.
     */
    public boolean isLayoutChanged(ColumnItem row, View rowView) {
        return false;
    }

    /**
     * Produces the list getView stores as the view tag: the layout version entry first, then one
     * renderer per built column, then for enabled rows with an expander its holder and, under
     * secure display with non-zero extraHeaderCells, the child-row holder. The initial capacity is
     * the column count plus two. A NullPointerException while building is logged and yields an
     * empty list.
     */
    public final ArrayList buildRowHolders(View rowView, ColumnItem row) {
        RowLayout rowLayout = getRowLayout(row);
        ArrayList holders = new ArrayList(rowLayout.getColumns().size() + 2);
        holders.add(new LayoutVersionHolder(rowLayout));
        try {
            buildCells(rowView, row, rowLayout, holders);
            if (row.isEnabled() && RowExpander.isPresent(expandLogic)) {
                ColumnRenderer expanderHolder = expandLogic.createExpanderHolder(rowView, row);
                if (expanderHolder != null) {
                    holders.add(expanderHolder);
                    if (PortfolioRowHolder.isSecureDisplay()) {
                        int nSubheads = extraHeaderCells();
                        if (nSubheads != 0) {
                            ColumnRenderer subheadHolder = createChildRows(rowView, rowLayout, nSubheads);
                            if (subheadHolder != null) {
                                holders.add(subheadHolder);
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException ex) {
            CommonUtils2.logException(ex);
            holders = new ArrayList();
        }
        return holders;
    }

    /**
     * Active columns get a cell inflated from the column's state resource into the row's cell
     * group; the group is looked up once, emptied and used to compute the auto width. Without the
     * group, active columns are skipped and get no renderer. Inactive columns get a renderer bound
     * to the whole row view, which may add a footer view widened to the screen width.
     */
    public void buildCells(View rowView, final ColumnItem row, RowLayout rowLayout, List holders) {
        ViewGroup headerGroup = null;
        // a list row has no scrolling part: the layout's fixed columns lead its cells; the row's own
        // columns (the layout's extra columns) bind to the row view beside the cells
        List columns = new ArrayList(rowLayout.getFixedColumns());
        columns.addAll(rowLayout.getColumns());
        columns.addAll(rowLayout.getExtraColumns());
        // Reduced by the group's padding once, when the group is first found.
        int headerWidth = getAvailableWidth(tableContext.getActivity5());
        boolean isFixedHeaderColumn = WebAppColumn.hasFixedColumn(columns);

        int autoWidth = 0;
        for (TableColumn column : (List<TableColumn>) columns) {
            ColumnRenderer holder;
            if (column.isActive()) {
                if (headerGroup == null) {
                    headerGroup = (ViewGroup) rowView.findViewById(ViewIds.rowCells);
                    if (headerGroup == null) {
                        continue;
                    }
                    headerGroup.removeAllViews();
                    autoWidth = computeAutoColumnWidth(columns, headerGroup);
                    headerWidth -= horizontalPadding(headerGroup);
                }
                int columnResId = column.getState();
                View cellView = inflaterOf(this).inflate(columnResId, headerGroup, false);

                // Debug only: counts inflated cells and logs the total once more than a second has
                // passed since the last report.
                if (Control.isDebugEnabled()) {
                    ++inflatedCellCount;
                    long currTime = System.currentTimeMillis();
                    long timeElapsed = currTime - lastInflateLogTime;
                    if (timeElapsed > 1000) {
                        logDebug("inflated " + inflatedCellCount + " cells in " + timeElapsed + "ms", true);
                        inflatedCellCount = 0;
                        lastInflateLogTime = currTime;
                    }
                }

                headerGroup.addView(cellView);
                holder = createCell(column, cellView, isFixedHeaderColumn);
                if (holder instanceof FixedWidthTextHolder) {
                    ((FixedWidthTextHolder) holder).setColumnWidth(headerWidth);
                }

                // id of the first generated cell
                cellView.setId(1862861109);
                BaseUIUtil.setContentDescriptionByMode(cellView, null, column.getKeyName() + ".cell");
                // Percentage of the padded available width plus the auto share: 25% of 1040 with
                // an auto share of 10 gives 270.
                cellView.getLayoutParams().width = column.getWidth() * headerWidth / 100 + autoWidth;
            } else {
                holder = createCell(column, rowView, isFixedHeaderColumn);
                View footerView = holder.createFooterView(rowView, row);
                if (footerView != null) {
                    footerView.getLayoutParams().width = ScreenMetrics.getWidth(tableContext.getActivity5());
                }
            }
            // Runs once per column, each time with the same screen width.
            BaseUIUtil.setIndicatorWidth(rowView, ScreenMetrics.getWidth(tableContext.getActivity5()));
            // Renderers that listen for row selection receive the auto width share through
            // onIndexChanged.
            if (autoWidth > 0 && holder instanceof RowSelectionListener) {
                ((RowSelectionListener) holder).onIndexChanged(autoWidth);
            }
            holders.add(holder);
        }
    }

    /**
     * Null when the row view has no child-row container; the error is logged and buildRowHolders
     * then adds no child holder.
     */
    public final ColumnRenderer createChildRows(View rowView, RowLayout rowLayout, int nChildRows) {
        ViewGroup childRowsContainer = (ViewGroup) rowView.findViewById(ViewIds.childRowsContainer);
        if (childRowsContainer == null) {
            CommonUtils2.logError("no child_rows_container found");
            return null;
        }
        return new ChildRowsHolder(childRowsContainer, rowLayout, nChildRows);
    }

    /**
     * Hook for subclasses to replace the column's own renderer.
     */
    public ColumnRenderer createCell(TableColumn column, View rowView, boolean isFixedHeader) {
        return column.createView(rowView, isFixedHeader);
    }

    /**
     * Adapters returning false have their header container's height set to 0 whenever refresh_
     * lays it out again.
     */
    public boolean isPacedUpdateEnabled() {
        return true;
    }

    /**
     * Renderers bind in list order, starting with the version entry; a renderer that returns a
     * cell view also has that view laid out as a header for this row through bindRowView.
     */
    public void bindCells(View rowView, ColumnItem row, ArrayList holders, int position) {
        for (Iterator it = holders.iterator(); it.hasNext(); ) {
            ColumnRenderer holder = (ColumnRenderer) it.next();
            holder.bindPosition(position, row);
            View view = holder.createCellView(rowView, row);
            if (view != null) {
                bindRowView(view, row);
            }
        }
    }

    /**
     * Forced, so it runs even where direct refresh is disallowed, and it tells the layout its data
     * changed.
     */
    public void refreshAll() {
        refreshIfNeeded(true, true);
        onFooterUpdate();
    }

    /**
     * Same scheme as setColumnOrder, for one position.
     */
    public void setSelectedRow(int position) {
        if (viewportStart == -1) {
            onFooterUpdate();
            return;
        }
        postToListView(new Runnable() {
            @Override
            public void run() {
                if (isVisiblePosition(BaseTableAdapter.this, position)) {
                    onFooterUpdate();
                }
            }
        });
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Posted so the expander sees the visible rows as they are when the UI thread runs it.
     */
    public void setSortField(final String switchField, final int switchDirection) {
        postToListView(new Runnable() {
            @Override
            public void run() {
                expandLogic.expandByKey(getVisibleRows(), switchField, switchDirection);
            }
        });
    }

    public boolean isColumnVisible(int position) {
        return expandLogic.canExpand(position, getVisibleRows());
    }

    /**
     * Re-sorts source rows into the cache and refilters when direct refresh is allowed or forced;
     * dataChanged also notifies the layout. Returns whether the refresh ran; the list itself is
     * not notified here.
     */
    public boolean refreshIfNeeded(boolean dataChanged, boolean forced) {
        boolean isDirectRefreshPerformed = false;

        if (isDirectRefreshAllowed() || forced) {
            isDirectRefreshPerformed = true;
            updateRowList();
            refreshFilteredRows();
            if (dataChanged) {
                getLayout().notifyDataChanged();
            }
        }
        return isDirectRefreshPerformed;
    }

    /**
     * Builds a new list of the cached or source rows the filter accepts, keeping their order. Only
     * counts are compared, so replacing row A with row B gives false, while the first run always
     * returns true. Without a filter nothing happens and false is returned.
     */
    public boolean refreshFilteredRows() {
        boolean filteredSizeChanged = false;

        if (rowFilter != null) {
            final List rows = getRows2();
            final List filtered = new ArrayList();
            for (ColumnItem row : (List<ColumnItem>) rows) {
                if (rowFilter.test(row)) {
                    filtered.add(row);
                }
            }
            if (filteredRows == null || filteredRows.size() != filtered.size()) {
                filteredSizeChanged = true;
            }
            this.filteredRows = filtered;
        }
        return filteredSizeChanged;
    }

    public boolean isDirectRefreshAllowed() {
        return true;
    }

    /**
     * Advances only the first column holding several values to its next value and lays the header
     * out again; later columns are left alone.
     */
    public void clearSortSelection() {
        Iterator it = rowLayout.getColumns().iterator();

        while (it.hasNext()) {
            TableColumn col = (TableColumn) it.next();
            if (col.hasMultipleValues()) {
                col.selectNext();
                onDataChanged();
                break;
            }
        }
    }

    /**
     * An unknown or empty key does nothing; a key with no saved entry passes a null name and
     * direction to applySortState.
     */
    public void restoreSorting(String layout) {
        String realLayout = layoutKey(layout);
        if (StringUtils.isEmpty(realLayout)) {
            return;
        }
        applySortState((String) savedSortColumns.get(realLayout), (Boolean) savedSortAscending.get(realLayout));
    }

    /**
     * The sort column is set even for a null name, but rows are re-sorted into the cache and
     * refiltered only when a name is given. No update is requested.
     */
    public void applySortState(String columnName, Boolean ascending) {
        TableColumn col = rowLayout.getColumn(columnName);
        tableHelper.setSortColumn(col, ascending, false);
        if (columnName != null) {
            List rows = getSourceRows();
            cachedRows = tableHelper.applySort(rows);
            refreshFilteredRows();
        }
    }

    /**
     * Fills the header out to the padded screen width with a blank 10-pixel-high view after the
     * last generated cell; cells wider than the screen get no spacer. With 1880 available, cells
     * totalling 1500 and no extra spacing, the spacer is 380 wide.
     */
    public void addTrailingSpacer(ViewGroup rowContainer, int contactCellWidth) {
        if (rowContainer == null) {
            return;
        }
        // Counted before the spacer is added: with the spacer cell and three header cells the
        // count is 4, and 4 plus the offset below gives the base id plus 2, the third cell's id.
        int cellCount = rowContainer.getChildCount();
        int availWidth = ScreenMetrics.getWidth(tableContext.getActivity5()) - horizontalPadding(rowContainer);
        if (contactCellWidth <= availWidth) {
            int spacerWidth = availWidth - contactCellWidth + extraSpacingWidth();
            if (spacerWidth > 0) {
                View spacerCell = new View(rowContainer.getContext());
                rowContainer.addView(spacerCell);
                RelativeLayout.LayoutParams spacerParams = (RelativeLayout.LayoutParams) spacerCell.getLayoutParams();
                spacerParams.width = spacerWidth;
                spacerParams.height = 10;
                // resolves to the id of the last generated header cell
                spacerParams.addRule(RelativeLayout.END_OF, cellCount + 1862861107);
            }
        }
    }

    /**
     * Rebuilds the header container for one layout: it is emptied, any existing spacer cell is
     * kept or one is added, and each active column gets a header cell whose id is the base plus
     * its index. Widths are a percentage of the padded available width plus the auto share plus
     * the column's offset: 25% of 1040, auto 10 and offset 6 give 276. A trailing spacer then
     * fills the row, and text is shrunk when the layout asks for it.
     */
    public final void layoutHeaderRow(View rowView, RowLayout forLayout) {
        int headerWidth = getAvailableWidth(tableContext.getActivity5());
        if (headerWidth <= 0) {
            return;
        }
        List colsList = (forLayout == null ? rowLayout : forLayout).getColumns();
        // Pixel size used as the spacer cell's top and bottom padding below.
        int resId = StringResources.getDimensionPixels(DimenRes.headerVerticalPadding);

        Map shrinkTextColumns = new HashMap();

        ViewGroup headerGroup = null;
        View spacerCell = null;
        int totalWidth = 0;
        int j = 0;
        int autoWidth = 0;
        // The container is looked up at the first active column; while none is found, each active
        // column is skipped and the lookup retried at the next.
        for (TableColumn col : (List<TableColumn>) colsList) {
            if (col.isActive()) {
                if (headerGroup == null) {
                    headerGroup = getRowContainer(rowView);
                    if (headerGroup == null) {
                        continue;
                    }

                    // Vertical padding moves from the container onto the spacer cell.
                    headerGroup.setPaddingRelative(headerGroup.getPaddingStart(), 0, headerGroup.getPaddingEnd(), 0);

                    spacerCell = headerGroup.findViewById(ViewIds.headerSpacerCell);
                    headerGroup.removeAllViews();
                    autoWidth = computeAutoColumnWidth(colsList, headerGroup);
                    headerWidth -= horizontalPadding(headerGroup);

                    if (spacerCell != null) {
                        headerGroup.addView(spacerCell);
                        spacerCell.setPaddingRelative(spacerCell.getPaddingStart(), resId, spacerCell.getPaddingEnd(), resId);
                    }
                }

                if (spacerCell == null && j == 0) {
                    addSpacerCell(headerGroup);
                    spacerCell = headerGroup.findViewById(ViewIds.headerSpacerCell);
                    spacerCell.setPaddingRelative(spacerCell.getPaddingStart(), resId, spacerCell.getPaddingEnd(), resId);
                }

                View cellView = createHeaderCell(col);
                // Only cells with a text view under the column's defaultFlag id take part in
                // header text shrinking.
                TextView compoundTextView = (TextView) cellView.findViewById(col.defaultFlag());

                if (compoundTextView != null) {
                    shrinkTextColumns.put(col, compoundTextView);
                }

                cellView.setId(1862861109 + j);
                headerGroup.addView(cellView);

                int realCellWidth = col.getWidth() * headerWidth / 100 + autoWidth + col.getOffset();
                totalWidth += realCellWidth;

                setCellWidth(headerGroup, cellView, realCellWidth);
                col.applyToView(compoundTextView);
                ++j;
            }
        }

        // With no active column headerGroup is still null and addTrailingSpacer returns at once.
        addTrailingSpacer(headerGroup, totalWidth);
        if (getLayout().isShrinkHeaderText()) {
            HeaderTextFitter.adjustHeaderTextSizes(shrinkTextColumns, tableContext);
        }
    }

    /**
     * Sets text, width and gravity of the host's existing header cells for inactive columns, found
     * by the id each column keeps in its flags; negative ids and missing views are skipped. Plain
     * cells get a percentage width, while cells with several values or of FixedColumnTextView only
     * get a minimum width, and only when visible.
     */
    public void layoutHeaderCells(int headerWidth) {
        if (headerWidth <= 0) {
            return;
        }
        // a column spanning several header cells widens the first cell and collapses the following ones
        ViewGroup.LayoutParams spanParams = null;
        int spanRemaining = 0;

        for (TableColumn col : rowLayout.getColumns()) {
            if (col.isActive()) {
                continue;
            }
            int headerCellId = col.getFlags();
            if (headerCellId < 0) {
                continue;
            }
            String headerText = col.getCurrentValue();
            TextView cell = (TextView) findViewByIdInRow(headerCellId);
            if (cell == null) {
                logDebug("unable to find header for " + headerText, false);
                continue;
            }
            // toUpperCase uses the default locale.
            cell.setText(headerText.toUpperCase());
            if (!col.hasMultipleValues() && !(cell instanceof FixedColumnTextView)) {
                ViewGroup.LayoutParams lp = cell.getLayoutParams();
                int currentCellWidth = col.getWidth() * headerWidth / 100;
                // With headerWidth 1000 and a span-3 column at 20% followed by columns at 10% and
                // 10%, the first cell gets 200; each following cell is set to 0 and adds 100 to
                // the first, which ends at 400, and spanning then stops.
                if (spanParams != null && spanRemaining > 0) {
                    lp.width = 0;
                    spanParams.width += currentCellWidth;
                    if (--spanRemaining < 1) {
                        spanParams = null;
                    }
                } else {
                    lp.width = currentCellWidth;
                    if (col instanceof TableColumn.WidthProvider) {
                        spanRemaining = ((TableColumn.WidthProvider) col).getColumnSpan() - 1;
                        spanParams = lp;
                    }
                }
            } else if (col.isVisible()) {
                cell.setMinimumWidth(col.getWidth() * headerWidth / 100);
            }
            cell.setGravity(col.getGravity());
        }
    }

    public boolean hasViewport() {
        return viewportStart != -1;
    }

    /**
     * The end is inclusive in isPositionInViewport: position 5 and length 10 cover positions 5 to
     * 15.
     */
    public void setViewport(int position, int length) {
        viewportStart = position;
        viewportEnd = position + length;
        if (Control.isDebugEnabled()) {
            logDebug("View port set:" + viewportStart + "-" + viewportEnd, false);
        }
    }

    public final boolean isPositionInViewport(int position) {
        return position <= viewportEnd && position >= viewportStart;
    }

    /**
     * Asks the expander for the expanded row in the given list rather than in the visible rows.
     */
    public ColumnItem findRow(List rowList) {
        return expandLogic.getExpandedRow(rowList);
    }

    public ColumnItem getExpandedRow() {
        return getSelectedRow();
    }

    /**
     * The first of the rows, null when there is none.
     */
    public ColumnItem findFirstRow(List rowList) {
        return rowList == null || rowList.isEmpty() ? null : (ColumnItem) rowList.get(0);
    }

    /**
     * Expands the row at that position when it can be expanded (no row: -1) and shows the change.
     */
    public void selectRow(int position) {
        // Only requests an update; it does not change any row's expanded state itself.
        if (position >= 0 && isRowVisible(position)) {
            onFooterUpdate();
        }
    }

    /**
     * With no row view the header container is looked up in the host; the header background is
     * applied on every lookup.
     */
    public final ViewGroup getRowContainer(View rowView) {
        ViewGroup container = rowView == null ? (ViewGroup) findViewByIdInRow(ViewIds.headerContainer) : (ViewGroup) rowView.findViewById(ViewIds.headerContainer);
        if (container != null) {
            container.setBackground(background);
        }
        return container;
    }

    /**
     * The position is looked up when the posted task runs; a row no longer in the visible list
     * gives -1, which lies outside a viewport starting at 0 or later, so no update follows.
     */
    public void refreshRow(final ColumnItem row) {
        if (!hasViewport()) {
            onFooterUpdate();
        } else {
            postToListView(new Runnable() {
                @Override
                public void run() {
                    int rowPosition = getVisibleRows().indexOf(row);
                    if (isVisiblePosition(BaseTableAdapter.this, rowPosition)) {
                        onFooterUpdate();
                    }
                }
            });
        }
    }

    /**
     * Refreshes one row as cheaply as it can on the UI thread. A row not in the visible list goes
     * through refreshRow, and an off-screen row is only counted. An on-screen row is rebound in
     * place through getView with its existing child view when direct refresh is on, unless that
     * view carries a pendingRow tag, in which case a full update is requested. Without a list view
     * the call goes straight to refreshRow.
     */
    public void openRowDetails(final ColumnItem row) {
        if (LayoutTimingLog.enabled) {
            // notifyStopwatch times only the posting call; runnableStopwatch times the posted
            // work.
            notifyStopwatch.start();
        }
        if (listView != null) {
            postToListView(new Runnable() {
                @Override
                public void run() {
                    if (LayoutTimingLog.enabled) {
                        runnableStopwatch.start();
                    }
                    int rowPosition = getVisibleRows().indexOf(row);
                    if (rowPosition < 0) {
                        refreshRow(row);
                    } else {
                        int first = listViewOf(BaseTableAdapter.this).getFirstVisiblePosition();
                        if (rowPosition < first || rowPosition > listViewOf(BaseTableAdapter.this).getLastVisiblePosition()) {
                            if (LayoutTimingLog.enabled) {
                                ++offscreenNotifyCount;
                            }
                        } else if (directRefreshEnabled) {
                            // List children are indexed from the first visible position: first
                            // visible 10 and row 13 give child 3.
                            View v = listViewOf(BaseTableAdapter.this).getChildAt(rowPosition - first);
                            if (v != null) {
                                if (v.getTag(TagIds.pendingRow) == null) {
                                    getView(rowPosition, v, listViewOf(BaseTableAdapter.this));
                                } else {
                                    CommonUtils2.logWarning("list-adapter not in sync, notifySingleRow ignored");
                                    onFooterUpdate();
                                }
                            }
                        } else {
                            onFooterUpdate();
                        }
                    }
                    if (LayoutTimingLog.enabled) {
                        runnableStopwatch.stop();
                    }
                }
            });
        } else {
            refreshRow(row);
        }
        if (LayoutTimingLog.enabled) {
            notifyStopwatch.stop();
        }
    }

    /**
     * Inflated without a parent, so the cell receives the container's default layout params when
     * added, which setCellWidth then adjusts. A missing text view is logged and the bare cell is
     * still returned.
     */
    public View createHeaderCell(TableColumn column) {
        View cellView = inflater.inflate(column.getSortMode(), null, false);
        TextView cell = (TextView) cellView.findViewById(column.defaultFlag());
        if (cell == null) {
            CommonUtils2.logError(("no headerCell for column " + column.getKeyName() + " found"));
        } else {
            tableHelper.bindHeaderCell(cell, column);
            AccessibilityHelper.postSetButtonRoleDelegate(cell);
        }
        return cellView;
    }

    /**
     * Called from the constructor; the default is RowExpander.NO_EXPANDER.
     */
    public RowExpander createExpandLogic() {
        return RowExpander.NO_EXPANDER;
    }

    /**
     * Null until refreshFilteredRows has run with a filter set.
     */
    public List getFilteredRows() {
        return filteredRows;
    }
}
