/*
 * Drives a RecyclerView table whose first item is a column-title row and whose other items are
 * data rows split into a fixed-columns part and a scroll-columns part, with an optional trailing
 * footer item. Rows live in allRows, resetSortedRows stores a sorted copy from the TableHelper
 * sort model, and getDisplayedRows serves that copy or falls back to allRows. Data changes go
 * through updateRows, which posts a full notifyDataSetChanged at once or paces repeated updates
 * with Handler message 1 and the paceUpdatePending flag. Cell widths come from getTableWidth,
 * getUsableWidth and each column's percent weight.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.sydalio.WebAppColumn;
import atws.shared.ui.component.LayoutTimingLog;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;
import app.logging.Stopwatch;
import app.logging.StringUtils;
import control.Control;
import sorting.SortOrder;
import app.xml.tags.AlertFieldIds;
import app.ui.ResourceHelper;
import app.model.ColumnItem;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import sort.TableHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import utils.CommonUtils2;
import utils.TaskQueueThread;

public abstract class BaseFixedColumnTableRowAdapter extends RecyclerView.Adapter implements TableEventListener {
    /**
     * Row expansion strategy from createDefaultExpandLogic; may be null, in which case the
     * constructor logs a warning.
     */
    public final RowExpander expandLogic;

    public final ViewHost tableHost;
    public final int cellLayoutId;
    /**
     * Backing list of all rows in insertion order; created with capacity 12 and handed out by
     * getAllRows, which subclasses may override.
     */
    public final List allRows;
    public final RowLayout layoutModel;
    public final int rowLayoutId;

    public final LayoutInflater inflater;

    /**
     * Base for generated cell ids: header cells get this value plus their index in
     * layoutCellsInGroup, while every row cell built by buildCells gets this value itself.
     */
    public static int viewIdBase = 1862861109;

    /**
     * Cleared by resetTimers together with both stopwatches.
     */
    public static int updateCounter;
    /**
     * Times openRowDetails when LayoutTimingLog is enabled.
     */
    public static Stopwatch layoutTimer = new Stopwatch();
    public static Stopwatch bindTimer = new Stopwatch();
    /**
     * Pace period that openRowDetails compares against: at exactly this value, single-row changes
     * are folded into the next paced full update.
     */
    public static long paceDelayMs = 400L;
    public static long maxPace = 5000L;

    /**
     * Cells inflated since the last debug log line; buildCells logs and resets this at most once
     * per second.
     */
    public int inflatedCellCount;
    public long lastInflateLogTime;

    /**
     * Sorted view of the rows from the sort model; null until the first sort and again after
     * clearRowsState, so getDisplayedRows then falls back to allRows.
     */
    public List sortedRows;
    public final TableHelper sortModel;
    public final int headerLayoutId;

    /**
     * Volatile because updateRows, openRowDetails and the Handler callback read and write it; true
     * means an update arrived while a paced message was already waiting.
     */
    public volatile boolean paceUpdatePending;
    public final Handler paceHandler;
    /**
     * Delay in milliseconds between paced updates; 0 turns pacing off so each same-size update is
     * posted immediately.
     */
    public long pacePeriod;

    /**
     * Row count seen by the previous updateRows call; starts at -1 so the first call always counts
     * as a size change and updates at once.
     */
    public int lastRowCount;
    /** The header row (the leading row), once onCreateViewHolder has made it. */
    public ColumnGroupHolder tableHeader;
    /**
     * Width taken by the leading area and row padding; every width computation subtracts it from
     * getTableWidth or getUsableWidth. Set once in the constructor.
     */
    public int fixedColumnsWidth;
    public boolean ready;
    /**
     * Read-and-clear flag consumed by consumeSortChange.
     */
    public boolean sortChanged;
    public RowClickListener rowClickListener;
    public RowLongClickListener rowLongClickListener;
    /**
     * View types: 1 is the column-title row, 2 a special row shown by a placeholder, 3 a normal
     * row, 4 a row that may get an expander cell, 5 the footer and 6 sub-rows built by
     * CellsHolder.
     */
    private static final int SPECIAL_ROW_VIEW_TYPE = 2;
    private static final int DEFAULT_ROW_VIEW_TYPE = 3;
    private static final int FINANCIAL_ADVISOR_ROW_VIEW_TYPE = 4;
    private static final int SUB_ROW_VIEW_TYPE = 6;
    private static final int LEADING_ROW_VIEW_TYPE = 1;
    private static final int FOOTER_ROW_VIEW_TYPE = 5;
    /**
     * Saved sort column per sort key (layout id, optionally suffixed with a prefix); static, so
     * shared by all adapter instances until clearSortCache.
     */
    public static final Map savedSortKeys = new HashMap<>();
    /**
     * Saved ascending flag per sort key, kept in step with savedSortKeys by saveSortSetting and
     * clearSortSetting.
     */
    public static final Map savedSortAscending = new HashMap<>();
    public static int sortGeneration;

    /**
     * Runnables re-run after every immediate update; addPendingRunnable keeps each one at most
     * once.
     */
    public final List pendingRunnables = new ArrayList<>();
    /**
     * Posted for the first update of a pacing window; it refreshes the table but does not run
     * pendingRunnables.
     */
    public final Runnable paceUpdateTask = this::performUpdate;

    /**
     * Posted for unpaced updates and by the Handler when a paced update is due; it refreshes the
     * table and then runs every pending runnable.
     */
    public final Runnable immediateUpdateTask = this::runUpdateTasks;

    /**
     * Full refresh: gives subclasses the onBeforeUpdate hook, then invalidates every item so
     * RecyclerView rebinds all visible rows.
     */
    private void performUpdate() {
        onBeforeUpdate();
        notifyDataSetChanged();
        if (Control.isDebugEnabled()) {
            logTable("Update", false);
        }
    }


    private void runUpdateTasks() {
        paceUpdateTask.run();
        runPendingRunnables();
    }

    public final View.OnClickListener cellClickListener;

    /**
     * Runs computeFixedWidth, createDefaultExpandLogic and createSortModel from inside the
     * constructor, so subclass overrides of these run before subclass fields are initialized.
     */
    public BaseFixedColumnTableRowAdapter(ViewHost host, int rowLayoutId, int headerLayoutId, int columnLayoutId, RowLayout columnsLayout) {
        pacePeriod = 0L;
        lastRowCount = -1;
        // delayed message 1 runs the pending paced update, if any arrived meanwhile
        paceHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Stops when the host activity is gone; the pending flag is then left as it was.
                if (getActivity() == null) return true;
                // Reads and clears the flag before running the update, so updates arriving during
                // the refresh start a fresh pending state.
                boolean isPending = paceUpdatePending;
                paceUpdatePending = false;
                if (isPending) {
                    immediateUpdateTask.run();
                    if (Control.isDebugEnabled()) {
                        logTable("Table paced update executed", true);
                    }
                }
                return true;
            }
        });
        // Starts the one-second window used by the inflation log in buildCells.
        lastInflateLogTime = System.currentTimeMillis();
        inflatedCellCount = 0;
        fixedColumnsWidth = computeFixedWidth();
        cellClickListener = this::onCellClicked;
        // Item ids are the adapter positions (see getItemId).
        setHasStableIds(true);
        ready = true;
        allRows = new ArrayList(12);
        tableHost = host;
        this.rowLayoutId = rowLayoutId;
        this.headerLayoutId = headerLayoutId;
        cellLayoutId = columnLayoutId;
        layoutModel = columnsLayout;
        Activity activity = host.getActivity();

        // The inflater comes from the host activity, so the host must already have its activity
        // when the adapter is built.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        expandLogic = createDefaultExpandLogic();
        if (expandLogic == null) {
            CommonUtils2.logWarning("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }
        // The sort model gets this adapter as its listener as well as the activity context.
        sortModel = createSortModel(activity);

    }

    /**
     * A click on any clickable cell refreshes all active columns and redraws the whole table; the
     * clicked view is not used.
     */
    private void onCellClicked(View v) {
        refreshCellsAndNotify();
    }

    private static void logTable(String msg, boolean important) {
        CommonUtils2.logWithFlag("BaseFixedColumnTableRowAdapter:" + msg, important);
    }

    /**
     * Runs every pending runnable in registration order on the calling thread.
     */
    private void runPendingRunnables() {
        pendingRunnables.forEach((Consumer<Runnable>) Runnable::run);
    }

    /**
     * Forgets saved sort choices for every layout and prefix.
     */
    public static void clearSortCache() {
        savedSortKeys.clear();
        savedSortAscending.clear();
    }

    public static void resetTimers() {
        layoutTimer.reset();
        bindTimer.reset();
        updateCounter = 0;
    }

    /**
     * Asks the expander for its expanded row among the displayed rows; null when no expander is
     * present.
     */
    public ColumnItem getExpandedRowOrNull() {
        if (RowExpander.isPresent(expandLogic)) return expandLogic.getExpandedRow(getDisplayedRows());
        return null;
    }

    /**
     * Hook run just before each full notifyDataSetChanged in performUpdate.
     */
    public void onBeforeUpdate() {
    }

    public final int getHeaderLayoutId() {
        return headerLayoutId;
    }

    public void setRowClickListener(BaseFixedColumnTableRowAdapter.RowClickListener listener) {
        rowClickListener = listener;
    }

    /**
     * View type for rows that handleRowTap accepts; onCreateViewHolder builds a PlaceholderHolder
     * for the default value 2.
     */
    public int getSpecialRowViewType(ColumnItem row) {
        return SPECIAL_ROW_VIEW_TYPE;
    }

    public void setRowLongClickListener(BaseFixedColumnTableRowAdapter.RowLongClickListener listener) {
        rowLongClickListener = listener;
    }

    /**
     * Factory for the fixed-columns part of a row; createRowHolder passes titleVisible false, so
     * the title is only set by subclasses that pass true.
     */
    public BaseFixedColumnTableRowAdapter.HeaderHolder createHeaderHolder(View itemView, List cellHandlers, boolean titleVisible) {
        return new BaseFixedColumnTableRowAdapter.HeaderHolder(itemView, cellHandlers, titleVisible);
    }

    /**
     * Lets the renderer find its label view through resId (buildCells passes the view type here)
     * and stretches it to the usable screen width.
     */
    public void applyCellWidth(View viewGroup, int resId, ColumnRenderer cellRenderer) {
        View view = cellRenderer.createLabelView(viewGroup, resId);
        if (view != null) {
            view.getLayoutParams().width = getUsableWidth();
        }
    }

    /**
     * Marks the last adapter position as the footer; getItemViewType asks this only when hasFooter
     * is true, and null lets normal row typing continue.
     */
    public Integer getFooterViewType(int position, int itemCount, int rowCount) {
        if (position == itemCount - 1) {
            return FOOTER_ROW_VIEW_TYPE;
        } else {
            return null;
        }
    }

    /**
     * Default has no footer, so getItemCount adds no trailing item.
     */
    public boolean hasFooter(int rowCount) {
        return false;
    }

    // adds the placeholder cell that the header text cells align their baseline to
    public final void addPlaceholderCell(ViewGroup group) {
        // Inflated without attaching, then added by hand so RelativeLayout rules can be set on its
        // params.
        View view = inflater.inflate(LayoutIds.header_placeholder_cell, group, false);
        group.addView(view);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // RelativeLayout uses -1 (TRUE) as the anchor value for boolean rules such as
        // CENTER_VERTICAL and ALIGN_PARENT_START.
        lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
    }

    public final int getCellLayoutId() {
        return cellLayoutId;
    }

    /**
     * Shows the view with id expand_indicator only while the row is expanded; rows without that
     * view are left as they are.
     */
    public final void setIndicatorVisibility(ColumnItem row, View itemView) {
        View imageView = itemView.findViewById(ViewIds.expand_indicator);
        if (imageView != null) {
            int visibility = row.isExpanded() ? View.VISIBLE : View.GONE;
            imageView.setVisibility(visibility);
        }
    }

    /**
     * Example: a leading width of 0 and row padding of 16 px give fixedColumnsWidth 16.
     */
    public int computeFixedWidth() {
        return getFixedLeadingWidth() + getRowPadding();
    }

    /**
     * When a subclass returns true and the account task queue exists, updateRowsWhenReady sorts on
     * that queue instead of the calling thread.
     */
    public boolean shouldDeferUpdate() {
        return false;
    }

    public int getRowPadding() {
        return ResourceHelper.getPixelSize(DimenRes.table_row_padding);
    }

    /**
     * Re-sorts on the calling thread, then goes through onFooterUpdate into the updateRows pacing
     * logic.
     */
    public final void refreshRowsAndUpdate() {
        resetSortedRows();
        onFooterUpdate();
    }

    /**
     * Index into allRows, not into the sorted rows.
     */
    public ColumnItem getRow(int i) {
        return (ColumnItem) getAllRows().get(i);
    }

    public int getRowViewType(ColumnItem row) {
        return DEFAULT_ROW_VIEW_TYPE;
    }

    /**
     * Chooses between sorting on the account task queue and sorting in place; both end by calling
     * onFooterUpdate.
     */
    public void updateRowsWhenReady() {
        TaskQueueThread queue = Control.getInstance().getAccountDataListener();
        if (shouldDeferUpdate() && queue != null) {
            scheduleRowUpdate(queue);
        } else {
            refreshRowsAndUpdate();
        }
    }

    /**
     * Sorting runs on the queue thread and assigns sortedRows there; only the follow-up update is
     * posted back to the UI thread through the host.
     */
    public final void scheduleRowUpdate(TaskQueueThread queue) {
        queue.enqueue(new Runnable() {
            @Override
            public void run() {
                resetSortedRows();
                postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFooterUpdate();
                    }
                });
            }
        });
    }

    /**
     * Every view type shares the same column layout unless a subclass returns a different one.
     */
    public RowLayout getColumnGroupForType(int viewType) {
        return layoutModel;
    }

    public RowLayout getColumnLayout() {
        return layoutModel;
    }

    public List getExtraRows() {
        return null;
    }

    public int getRowLayoutId(int viewType) {
        return rowLayoutId;
    }

    /**
     * Refreshes each active column model, then redraws the whole table through onDataChanged.
     */
    public void refreshCellsAndNotify() {
        List<TableColumn> columns = layoutModel.getColumns();
        for (TableColumn column : columns) {
            if (!column.isActive()) continue;
            column.refresh();
        }
        onDataChanged();
    }

    public int getFixedLeadingWidth() {
        return 0;
    }

    /**
     * A row view holds two parts: row_header_part receives the fixed and extra fixed columns, and
     * row_footer_part receives the scroll columns, each with its own list of cell renderers.
     */
    public BaseFixedColumnTableRowAdapter.RowHolder createRowHolder(View itemView, RowLayout layout, int viewType) {
        View headerTextHolder = itemView.findViewById(ViewIds.row_header_part);
        List headerHandlers = createCellHandlers(itemView, headerTextHolder, layout, viewType);
        BaseFixedColumnTableRowAdapter.HeaderHolder header = createHeaderHolder(headerTextHolder, headerHandlers, false);
        View footerTextHolder = itemView.findViewById(ViewIds.row_footer_part);
        List footerHandlers = createFooterCellHandlers(footerTextHolder, layout, viewType);
        BaseFixedColumnTableRowAdapter.FooterHolder footer = new BaseFixedColumnTableRowAdapter.FooterHolder(footerTextHolder, footerHandlers);
        return createRowViewHolder(itemView, header, footer, viewType);
    }

    /**
     * Replaces sortedRows with the sort model's result for the current allRows.
     */
    public void resetSortedRows() {
        List allRows = getAllRows();
        sortedRows = sortModel.sortRows(allRows);
    }

    /**
     * Id of the cells container inside a row's scroll-columns part, used by
     * createFooterCellHandlers.
     */
    public abstract int getColumnsViewId();

    /**
     * Name of the current sort model, or null when there is none; ColumnsPart uses it to detect
     * sort changes that need rebuilt header cells.
     */
    public final String getSortModelName() {
        TableHelper sortModel = this.sortModel;
        return sortModel != null ? sortModel.getName() : null;
    }

    /**
     * Returns null when position is past the displayed rows, after logging the position, both row
     * lists and the sort model.
     */
    public ColumnItem getSortedRow(int position) {
        List rows = getDisplayedRows();
        int posSize = rows.size();
        if (position < posSize) {
            return (ColumnItem) rows.get(position);
        }
        CommonUtils2.logError("sorted rows index mismatch: position=" + position + " size=" + posSize);
        CommonUtils2.logError("sorted rows =" + sortedRows);
        CommonUtils2.logError("rows =" + allRows);
        CommonUtils2.logError("sortModel =" + sortModel);
        return null;
    }

    /**
     * Sorted rows when a sort has been applied, otherwise allRows; all binding and view typing
     * read from here.
     */
    public List getDisplayedRows() {
        return sortedRows != null ? sortedRows : getAllRows();
    }

    /**
     * Returns the index of the first displayed row the filter accepts, or -1 when none match or
     * the list is empty.
     */
    public int findRowIndex(RowFilter filter) {
        List rows = getDisplayedRows();
        int index = 0;
        for (int size = rows.size(); index < size; index++) {
            ColumnItem row = (ColumnItem) rows.get(index);
            if (filter.accept(row)) return index;
        }
        return -1;
    }

    /**
     * Runs the runnable right away and registers it so it runs again after every immediate update;
     * adding it twice still runs it now but keeps a single entry.
     */
    public void addPendingRunnable(Runnable runnable) {
        if (!pendingRunnables.contains(runnable)) {
            pendingRunnables.add(runnable);
        }
        runnable.run();
    }

    /**
     * Receives the position of the clicked row and this adapter.
     */
    public interface RowClickListener {
        void onRowClick(int x, RecyclerView.Adapter adapter);
    }

    public interface RowLongClickListener {
        void onRowLongClick(View itemView, int position, RecyclerView.Adapter adapter);
    }

    /**
     * Stops re-running the runnable after updates; does nothing if it was not registered.
     */
    public void removePendingRunnable(Runnable runnable) {
        pendingRunnables.remove(runnable);
    }


    /**
     * Holds the fixed-columns part of a data row and binds its cells, expand indicator and
     * optional title.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        // click and long click are handled by the row
        public final View headerView;
        /**
         * Renderers built by createCellHandlers for this part; bind passes the row to each in
         * order.
         */
        public final List cellHandlers;
        public final TextView titleView;
        public final boolean titleVisible;
        public ColumnItem row;


        /**
         * The title view is looked up even when titleVisible is false; bind skips it in that case.
         */
        public HeaderHolder(View itemView, List cellHandlers, boolean titleVisible) {
            super(itemView);
            headerView = itemView;
            this.cellHandlers = cellHandlers;
            this.titleView = (TextView) itemView.findViewById(ViewIds.row_title);
            this.titleVisible = titleVisible;
            FixedColumnRowLayout.markFixed(itemView);
        }

        /**
         * Called from RowHolder.bind with the displayed-row index, not the adapter position.
         */
        public void bind(ColumnItem row, int rowPosition) {
            this.row = row;
            if (RowExpander.isPresent(expandLogic)) {
                setIndicatorVisibility(this.row, headerView);
            }
            for (ColumnRenderer cellHandler : (List<ColumnRenderer>) cellHandlers) {
                cellHandler.bindPosition(rowPosition, this.row);
            }
            // A null or empty title leaves the previous text in place, so a recycled view may keep
            // an older title.
            if (titleVisible) {
                String title = this.row.getFieldValue(AlertFieldIds.TITLE.getId(), null);
                if (titleView != null && StringUtils.isNotNull(title)) {
                    titleView.setText(title);
                }
            }
            // Forces a new layout pass so the pinned part is positioned again after its content
            // changed.
            headerView.requestLayout();
        }
    }

    /**
     * Builds renderers for the scroll columns into the container from getColumnsViewId, offset by
     * the width of the fixed columns; a NullPointerException during building is logged and yields
     * an empty list.
     */
    public final List createFooterCellHandlers(View itemView, RowLayout layout, int viewType) {
        List cellHandlers = new ArrayList();
        try {
            int cellW = computeColumnsWidth(layout);
            addCells(itemView, layout.getScrollColumns(), viewType, cellHandlers, cellW, getColumnsViewId());
        } catch (NullPointerException e) {
            CommonUtils2.logException(e);
            cellHandlers = new ArrayList();
        }
        return cellHandlers;
    }

    /**
     * Column-title row with an optional title bar; subclasses supply the title text, its
     * visibility and the click action for title_button.
     */
    public abstract class TitledGroupHolder extends BaseFixedColumnTableRowAdapter.ColumnGroupHolder {
        public final TextView titleText;
        public final View titleContainer;

        /**
         * Title views may be missing from the layout; the click wiring is skipped when
         * title_button is absent.
         */
        public TitledGroupHolder(View itemView, RowLayout layout, int viewType) {
            super(itemView, layout, viewType);
            titleContainer = itemView.findViewById(ViewIds.title_container);
            titleText = (TextView) itemView.findViewById(ViewIds.title_text);
            View multilevelButton = itemView.findViewById(ViewIds.title_button);
            if (multilevelButton != null) {
                multilevelButton.setOnClickListener(v -> onTitleClick());
            }
        }

        @Override
        public void hideTitle() {
            if (titleContainer != null) {
                BaseUIUtil.setVisible(titleContainer, false);
            }
        }

        /**
         * Binds the column cells first, then shows or hides the title container; onBindTitle runs
         * whether or not the title is shown.
         */
        @Override
        public void bind(int rowPosition) {
            super.bind(rowPosition);
            if (titleContainer != null) {
                boolean titleVisible = isTitleVisible();
                BaseUIUtil.setVisible(titleContainer, titleVisible);
                if (titleVisible) {
                    String title = getTitle();
                    titleText.setText(title);
                }
            }
            onBindTitle(rowPosition);
        }

        public abstract String getTitle();

        public abstract void onBindTitle(int rowPosition);

        public abstract void onTitleClick();

        public abstract boolean isTitleVisible();
    }

    /**
     * Sizes one header cell and chains it after the previous one. TextViews also align their
     * baseline to the placeholder and get the header top and bottom padding.
     */
    public static void layoutCell(ViewGroup group, View cell, int width) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cell.getLayoutParams();
        lp.width = width;
        if (cell instanceof TextView) {
            lp.addRule(RelativeLayout.ALIGN_BASELINE, ViewIds.header_placeholder);
            cell.setPaddingRelative(cell.getPaddingStart(), ResourceHelper.getPixelSize(DimenRes.header_cell_padding_top), cell.getPaddingEnd(), ResourceHelper.getPixelSize(DimenRes.header_cell_padding_bottom));
        }
        // The only child sits at the parent start; any later child is placed after the view whose
        // id is one less, matching the consecutive ids set in layoutCellsInGroup.
        if (group.getChildCount() == 1) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        } else {
            lp.addRule(RelativeLayout.END_OF, cell.getId() - 1);
        }
    }

    /**
     * Column-title row: the left part shows the fixed columns and the right part the scroll
     * columns, each rebuilt when the layout, sort or column state changes.
     */
    public class ColumnGroupHolder extends RecyclerView.ViewHolder {
        public final LeftColumnsPart leftPart;
        public final RightColumnsPart rightPart;

        /**
         * Both part constructors build their header cells at once, so the size adjustment below
         * sees laid-out cells.
         */
        public ColumnGroupHolder(View itemView, RowLayout layout, int viewType) {
            super(itemView);

            View leftColumns = itemView.findViewById(ViewIds.left_columns);
            FixedColumnRowLayout.markFixed(leftColumns);
            leftPart = new LeftColumnsPart(leftColumns, layout, viewType);

            View rightColumns = itemView.findViewById(ViewIds.right_columns);
            FixedColumnRowLayout.markFixedPinned(rightColumns);
            rightPart = new RightColumnsPart(rightColumns, layout, viewType);

            // Merges both cell maps so one shared text size is chosen across all header cells
            // instead of per part.
            if (getLayoutModelValue().isShrinkHeaderText()) {
                // align the header text sizes of both column parts
                Map map = new HashMap(leftPart.getCellMap());
                map.putAll(rightPart.getCellMap());
                adjustHeaderTextSizes(map, tableHost);
            }

            // Giving the row a listener makes it clickable, so taps on the header row are consumed
            // here instead of passing to views below it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // do nothing here
                }
            });
        }

        public void hideTitle() {
        }

        /**
         * refreshCells rebuilds a part only when its cached state is stale; the sort arrow is
         * redrawn either way.
         */
        public void bind(int rowPosition) {
            leftPart.refreshCells();
            rightPart.refreshCells();
            showSortArrow();
            // as a row's pinned part (HeaderHolder.bind): laid out again at the table's sideways offset
            itemView.requestLayout();
        }

        // the sorted column; the arrow is drawn again on it whenever the header cells are rebuilt
        public TableColumn sortColumn;
        /**
         * Together with sortAbsolute, stored so showSortArrow can redraw the arrow after any
         * rebuild.
         */
        public boolean sortDescending;
        public boolean sortAbsolute;

        /** Rebuilds the header cells of both parts for the current column layout. */
        public void refreshLayout() {
            // Unconditional rebuild of both parts, unlike bind, which only rebuilds stale parts.
            leftPart.rebuildCells();
            rightPart.rebuildCells();
            showSortArrow();
        }

        /** Marks the column as sorted: its header shows the arrow (pointing up when ascending, between bars when sorted by absolute value). */
        public void setSortColumn(TableColumn column, boolean descending, boolean absolute) {
            // The column is compared by identity in showSortArrow, so it must be the same
            // TableColumn instance used as a cell map key.
            sortColumn = column;
            sortDescending = descending;
            sortAbsolute = absolute;
            showSortArrow();
        }

        /**
         * Walks the header cells of both parts; only SortableHeaderView cells are touched.
         */
        public void showSortArrow() {
            Map cells = new HashMap(leftPart.getCellMap());
            cells.putAll(rightPart.getCellMap());
            for (Object entry : cells.entrySet()) {
                Object column = ((Map.Entry) entry).getKey();
                Object cell = ((Map.Entry) entry).getValue();
                if (cell instanceof SortableHeaderView) {
                    SortableHeaderView header = (SortableHeaderView) cell;
                    // colour 0 hides the arrow on the other columns
                    header.applyArrowState(column == sortColumn ? header.getCurrentTextColor() : 0, !sortDescending, sortAbsolute);
                    header.invalidate();
                }
            }
        }
    }

    /**
     * Picks a common header text size so columns do not show wildly different sizes. Needs at
     * least two headers and a live activity; with zero or one header nothing changes.
     */
    public static void adjustHeaderTextSizes(Map map, ViewHost host) {
        Context context = host.getActivity();
        if (!StringUtils.isEmpty(map) && map.size() != 1 && context != null) {
            TypedValue maxTextSize = new TypedValue();
            context.getResources().getValue(DimenRes.header_max_text_size, maxTextSize, true);
            Map fontMap = new HashMap();

            // Despite its name this ends up as the largest fitted size, since any larger size
            // replaces it.
            float minLimit = 0f;
            for (TextView header : (Collection<TextView>) map.values()) {
                ViewGroup.LayoutParams params = header.getLayoutParams();
                // Converting through an EXACTLY MeasureSpec keeps only the size bits of the params
                // width; horizontal padding is then subtracted.
                int availableWidth = View.MeasureSpec.getSize(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY));
                availableWidth -= header.getPaddingLeft() + header.getPaddingRight();
                float textSize = BaseUIUtil.fitTextWithSize(header, header.getText(), availableWidth, maxTextSize.getFloat(), 1);
                if (minLimit == 0f || textSize > minLimit) {
                    minLimit = textSize;
                }
                // Counts how many headers fitted at each size.
                Integer count = (Integer) fontMap.get(textSize);
                if (count == null) {
                    fontMap.put(textSize, 1);
                } else {
                    fontMap.put(textSize, count + 1);
                }
            }

            // When every header fitted at the same size no change is needed.
            if (fontMap.size() == 1) {
                //same size for all the columns
                return;
            }

            // Sum of all fitted sizes, each size multiplied by its count.
            double maxTextSizeToLimit = 0;
            for (Iterator iterator = fontMap.keySet().iterator(); iterator.hasNext(); ) {
                Object textSize = iterator.next();
                maxTextSizeToLimit = maxTextSizeToLimit + (Float) textSize * (Integer) fontMap.get(textSize);
            }
            // Example: fitted sizes 30, 30 and 24 average 28, so the cap is 1.15 × 28 = 32.2; the
            // largest size 30 is smaller, so the maximum stays 30. With scale factor 2 the minimum
            // becomes 14 and the size set on each header 15.
            double av15 = (maxTextSizeToLimit / map.size());
            float dpLimit = (float) (1.15 * av15); //max text size to stay visible
            float limitedMax = Math.min(dpLimit, minLimit);

            // Both limits are divided by BaseUIUtil's scale factor before being applied as text
            // sizes.
            float min = (float) (av15 / BaseUIUtil.getScaleFactor());
            float max = limitedMax / BaseUIUtil.getScaleFactor();

            // Every header gets the capped maximum; adjustable headers may shrink down to the
            // average.
            for (TextView header : (Collection<TextView>) map.values()) {
                if (header instanceof AdjustableTextView) {
                    ((AdjustableTextView) header).setMinTextSize(min);
                }
                header.setTextSize(max);
            }

            if (CommonUtils2.isLogEnabled()) {
                CommonUtils2.logDebug("WebAppColumn.adjustColumnsHeaderMinTextSize FontMap:" + fontMap);
                CommonUtils2.logDebug(String.format("WebAppColumn.adjustColumnsHeaderMinTextSize: NONE density MIN size=%s, orig MAX=%s, adjusted MAX=%s", min, minLimit / BaseUIUtil.getScaleFactor(), max));
            }

            // Lets each column reapply its own styling to its header after the size change.
            Set<TableColumn> columns = map.keySet();
            for (TableColumn column : columns) {
                TextView textView = (TextView) map.get(column);
                column.applyToView(textView);
            }


        }
    }

    /**
     * Header part for the fixed columns, laid out from the left_header_cells group with no width
     * offset.
     */
    public class LeftColumnsPart extends BaseFixedColumnTableRowAdapter.ColumnsPart {
        public LeftColumnsPart(View columnsView, RowLayout layout, int viewType) {
            super(columnsView, layout, viewType);
        }

        /**
         * Passed to layoutCellsInGroup as its extra-width switch, so these cells take the spare
         * width only when the layout has no scroll columns.
         */
        @Override
        public boolean isEmptyColumns() {
            return model.getScrollColumns().isEmpty();
        }

        @Override
        public List getColumnsList() {
            return model.getFixedColumns();
        }

        @Override
        public int getViewId() {
            return ViewIds.left_header_cells;
        }

        @Override
        public int getContainerId() {
            return ViewIds.left_columns;
        }

        @Override
        public int getWidthOffset() {
            return 0;
        }
    }

    /**
     * Header part for the scroll columns; it always takes spare width and is offset by the width
     * of the fixed columns.
     */
    public class RightColumnsPart extends BaseFixedColumnTableRowAdapter.ColumnsPart {
        public RightColumnsPart(View columnsView, RowLayout layout, int viewType) {
            super(columnsView, layout, viewType);
        }

        @Override
        public boolean isEmptyColumns() {
            return true;
        }

        @Override
        public List getColumnsList() {
            return model.getScrollColumns();
        }

        @Override
        public int getViewId() {
            return ViewIds.right_columns;
        }

        @Override
        public int getContainerId() {
            return ViewIds.right_columns;
        }

        /**
         * Example: fixed columns weighing 30 and 20 with 980 px to share give an offset of 294 +
         * 196 = 490.
         */
        @Override
        public int getWidthOffset() {
            return computeColumnsWidth(model);
        }
    }

    /**
     * One side of the column-title row; it caches the layout version, sort model name and active
     * column state keys and rebuilds its header cells when any of them change.
     */
    public abstract class ColumnsPart extends RecyclerView.ViewHolder {
        public final View columnsView;
        public final RowLayout model;
        public final Map cellMap = new HashMap();
        public final int viewType;
        /**
         * Layout version and sort name captured at construction; the column state key starts null
         * and is filled by the first rebuild in refreshCells.
         */
        public int cachedModelState;
        public String cachedSortName;
        public String cachedKey;

        /**
         * The container is looked up by getContainerId on the given view before rebuildCells uses
         * it, and subclasses must not depend on their own fields in these callbacks because they
         * run from this constructor.
         */
        public ColumnsPart(View columnsView, RowLayout layout, int viewType) {
            super(columnsView);
            this.columnsView = columnsView.findViewById(getContainerId());
            this.viewType = viewType;
            model = layout;
            cachedModelState = layout.getVersion();
            cachedSortName = getSortModelName();
            rebuildCells();
        }

        public Map getCellMap() {
            return cellMap;
        }

        /**
         * Example: if two active columns have state keys "a" and "b", the key is "ab";
         * deactivating one changes it to a single key and forces a rebuild.
         */
        public void refreshCells() {
            int state = model.getVersion();
            String current = getSortModelName();
            StringBuilder sb = new StringBuilder();
            List<TableColumn> tableColumns = getColumnsList();
            for (TableColumn column : tableColumns) {
                if (column.isActive()) {
                    sb.append(column.getStateKey());
                }
            }
            // A rebuild happens on any mismatch; the caches are updated only after rebuilding so a
            // failure leaves them stale.
            if (cachedModelState != state || !StringUtils.areEqual(current, cachedSortName) || !StringUtils.areEqual(sb.toString(), cachedKey)) {
                rebuildCells();
                cachedModelState = state;
                cachedSortName = current;
                cachedKey = sb.toString();
            }
        }

        /**
         * Replaces the cell map with a freshly built set of header TextViews keyed by column.
         */
        public void rebuildCells() {
            // No cells are built for a zero or negative viewType; the header holder from
            // onCreateViewHolder receives the usable width as this value.
            if (viewType <= 0) return;
            cellMap.clear();
            List columns = getColumnsList();
            // for RTL the cells are laid out in the other direction by setting layoutDirection
            columnsView.setLayoutDirection(BaseUIUtil.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            // Returns an empty map while the table width is not yet known, leaving the part
            // without cells.
            Map map = layoutCellsInGroup(columns, columnsView, getViewId(), getWidthOffset(), isEmptyColumns());
            cellMap.putAll(map);
        }

        public abstract boolean isEmptyColumns();

        public abstract int getWidthOffset();

        public abstract int getViewId();

        public abstract int getContainerId();

        public abstract List getColumnsList();
    }

    /**
     * Hands the sort order to the expander together with the displayed rows and host.
     */
    public void applyExpanderData(SortOrder expanderData) {
        expandLogic.applyExpanderData(expanderData, getDisplayedRows(), tableHost);
    }

    public RowExpander createDefaultExpandLogic() {
        return RowExpander.NO_EXPANDER;
    }

    /**
     * Spare width per active cell beyond its weighted share. Example: getTableWidth 1080,
     * getUsableWidth 1920, fixedColumnsWidth 100, no offsets, weights 40 and 60: the shares are
     * 392 + 588 = 980, available is 1920 − 100 − 0 = 1820, so each cell gets (1820 − 980) / 2 =
     * 420.
     */
    public final int computeCellExtraWidth(List columns, int offset) {
        // The weighted shares come from getTableWidth, while the available space below comes from
        // getUsableWidth, so extra width appears when the usable width is larger.
        int tableWidth = fixedColumnsWidth;
        int extraSpaceForDynamicWidth = getTableWidth() - tableWidth;
        Iterator iterator = columns.iterator();

        TableColumn column;

        while (iterator.hasNext()) {
            column = (TableColumn) iterator.next();
            extraSpaceForDynamicWidth -= column.getOffset();
        }

        // Offsets of all columns are subtracted above, but only active columns share the width and
        // are counted here.
        int weightSum = 0;
        int extraCellForDynamicWidth = 0;
        iterator = columns.iterator();

        while (iterator.hasNext()) {
            column = (TableColumn) iterator.next();
            if (column.isActive()) {
                int w = column.getWeight() * extraSpaceForDynamicWidth / 100;
                weightSum += w;
                ++extraCellForDynamicWidth;
            }
        }

        // Returns 0 when no column is active or the weighted shares already fill the available
        // space.
        int extraAvailableForDynamicWidth = getUsableWidth() - tableWidth - offset;
        if (extraCellForDynamicWidth > 0 && extraAvailableForDynamicWidth > weightSum) {
            int defaultWidth = (extraAvailableForDynamicWidth - weightSum) / extraCellForDynamicWidth;
            return defaultWidth;
        } else {
            return 0;
        }
    }

    /**
     * The sort model receives the looked-up column even when no column key was saved; rows are
     * re-sorted only for a non-null key.
     */
    private void applySavedSort(String columnKey, Boolean ascending) {
        TableColumn column = layoutModel.findColumn(columnKey);
        sortModel.setSortColumn(column, ascending, false);
        if (columnKey != null) {
            List rows = getAllRows();
            sortedRows = sortModel.applySort(rows);
        }
    }

    /**
     * Does nothing without a sort key (no layout model); otherwise applies whatever was saved,
     * which may be nothing.
     */
    public void restoreSortSetting(String prefix) {
        String key = getSortKey(prefix);
        if (StringUtils.isNull(key)) {
            return;
        }
        String column = (String) savedSortKeys.get(key);
        Boolean ascending = (Boolean) savedSortAscending.get(key);
        applySavedSort(column, ascending);
    }

    public Activity getActivity() {
        return tableHost.getActivity();
    }

    public List getColumnList() {
        return layoutModel.getColumns();
    }

    /**
     * Delegates to the expander's canExpand with the displayed rows.
     */
    public boolean isRowVisible(int position) {
        return expandLogic.canExpand(position, getDisplayedRows());
    }

    public boolean isExpandedRow(int position) {
        return expandLogic.isExpanded(position, getDisplayedRows());
    }

    /**
     * Sum over fixed columns of weight × (getTableWidth − fixedColumnsWidth) / 100, each term
     * rounded down; used as the left offset of scroll-column cells.
     */
    public int computeColumnsWidth(RowLayout layout) {
        int extraSpaceForDynamicWidth = getTableWidth() - fixedColumnsWidth;
        int extraCellForDynamicWidth = 0;

        TableColumn column;
        // The update clause runs after the body has assigned column, so each fixed column adds its
        // own share once.
        for (Iterator iterator = layout.getFixedColumns().iterator(); iterator.hasNext(); extraCellForDynamicWidth += column.getWeight() * extraSpaceForDynamicWidth / 100) {
            column = (TableColumn) iterator.next();
        }

        return extraCellForDynamicWidth;
    }

    /**
     * Removes both saved values for the key so a later restoreSortSetting finds nothing.
     */
    public void clearSortSetting(String prefix) {
        String key = getSortKey(prefix);
        if (StringUtils.isNull(key)) {
            return;
        }
        savedSortKeys.remove(key);
        savedSortAscending.remove(key);
    }

    /**
     * Collapses the expanded row and redraws everything; without an expander nothing happens.
     */
    public void refreshExpandLogic() {
        if (RowExpander.isPresent(expandLogic)) {
            expandLogic.collapseExpanded(getDisplayedRows());
            notifyDataSetChanged();
        }
    }

    /**
     * Builds cells with extra width enabled.
     */
    public final void addCells(View rowView, List columns, int viewType, List handlers, int offset, int containerViewId) {
        buildCells(rowView, columns, viewType, handlers, offset, containerViewId, true);
    }

    public ViewHost getTableContext() {
        return tableHost;
    }

    public RowLayout getLayoutModelValue() {
        return layoutModel;
    }

    /**
     * Key format is the layout id alone, or "id_prefix" when a prefix is given; null when there is
     * no layout model.
     */
    public final String getSortKey(String prefix) {
        RowLayout model = getLayoutModelValue();
        if (model == null) {
            return null;
        }

        String key = model.getLayoutInfo().getId();
        if (StringUtils.isNotNull(prefix)) {
            return key + "_" + prefix;
        }
        return key;
    }

    /**
     * Entry point for data changes. A changed row count or a zero pace period posts the immediate
     * update; otherwise the first change starts a pace window and later ones only set the pending
     * flag.
     */
    public void updateRows(boolean force) {
        ready = true;
        int size = getAllRows().size();
        // Size changes skip pacing so RecyclerView never binds with a stale item count.
        if (size != lastRowCount) {
            if (Control.isDebugEnabled()) {
                logTable("rows num changed - notify without pace (" + lastRowCount + "->" + size + ")", true);
            }
            postToUiThread(immediateUpdateTask);
        } else {
            // force bypasses pacing even when a pace period is set.
            if (pacePeriod == 0L || force) {
                postToUiThread(immediateUpdateTask);
            } else {
                // Example with a 400 ms pace: updates at 0, 100 and 200 ms post one refresh at
                // once and schedule message 1 for 400 ms; the later two only set the pending flag,
                // so one more refresh runs at 400 ms.
                if (!paceHandler.hasMessages(1)) {
                    postToUiThread(paceUpdateTask);
                    paceUpdatePending = false;
                    paceHandler.sendEmptyMessageDelayed(1, pacePeriod);
                    if (Control.isDebugEnabled()) {
                        logTable("Table executed pacer started", true);
                    }
                } else {
                    //we already have pending handler to update table, but we need to notify we have new updates!
                    paceUpdatePending = true;
                }
            }
        }
        // Recorded after the decision so the next call compares against this size.
        this.lastRowCount = size;
    }

    public void onBeforeRowChange() {
    }

    public void onFooterUpdate() {
        updateRows(false);
    }

    /**
     * Redraws one changed row, unless the pace period equals maxPace, in which case the change
     * waits for the next paced full update.
     */
    public void openRowDetails(ColumnItem row) {
        if (LayoutTimingLog.enabled) {
            layoutTimer.start();
        }

        // Schedules the paced message only if none is queued, then marks an update as pending.
        if (pacePeriod == maxPace) {
            if (!paceHandler.hasMessages(1)) {
                paceHandler.sendEmptyMessageDelayed(1, pacePeriod);
            }
            paceUpdatePending = true;
        } else {
            // Rows not among the displayed rows are ignored.
            final List rows = getDisplayedRows();
            int index = rows.indexOf(row);
            if (index >= 0) {
                onBeforeRowChange();
                // Adds one to the row index when the column-title row occupies position 0.
                notifyItemChanged(index + (hasLeadingRow() ? 1 : 0));
            }
        }

        if (LayoutTimingLog.enabled) {
            layoutTimer.stop();
        }
    }

    /**
     * Inflates a view per active column into the container and creates a renderer for every
     * column; inactive columns get a renderer bound to the row view itself. Renderers are appended
     * to cellHandlers in column order.
     */
    public final void buildCells(View rowView, List columns, int viewType, List cellHandlers, int cellWidthOffset, int containerViewId, boolean required) {
        // Weighted widths here use getTableWidth minus the fixed width, not getUsableWidth.
        int usableWidth = getTableWidth() - fixedColumnsWidth;
        boolean hasFixedWidth = WebAppColumn.hasFixedWidth(columns);
        int cellExtraWidth = 0;
        ViewGroup cellsContainer = null;

        for (TableColumn entry : (List<TableColumn>) columns) {
            ColumnRenderer renderer;
            if (entry.isActive()) {
                // The container is looked up and cleared on the first active column only; without
                // active columns the row's container is left untouched.
                if (cellsContainer == null) {
                    cellsContainer = (ViewGroup) rowView.findViewById(containerViewId);
                    if (cellsContainer == null) {
                        // the row view has no cells container
                        continue;
                    }

                    // When required is false no spare width is shared out, so cells get only their
                    // weighted width.
                    cellsContainer.removeAllViews();
                    if (required) {
                        cellExtraWidth = computeCellExtraWidth(columns, cellWidthOffset);
                    } else {
                        cellExtraWidth = 0;
                    }
                }

                // The column's state value is used as the cell layout resource.
                int cellLayout = entry.getState();
                View cellView = inflater.inflate(cellLayout, cellsContainer, false);
                // In debug mode logs the number of cells inflated at most once per second.
                if (Control.isDebugEnabled()) {
                    ++inflatedCellCount;
                    long current = System.currentTimeMillis();
                    long delta = current - lastInflateLogTime;
                    if (delta > 1000L) {
                        logTable("inflated " + inflatedCellCount + " cells in " + delta + "ms", true);
                        inflatedCellCount = 0;
                        lastInflateLogTime = current;
                    }
                }
                cellsContainer.addView(cellView);
                if (cellView instanceof TextView) {
                    ((TextView) cellView).setGravity(entry.getGravity() | Gravity.CENTER_VERTICAL);
                }
                // The renderer is told whether any column has a fixed width.
                renderer = entry.createView(cellView, hasFixedWidth);
                if (renderer instanceof FixedWidthTextHolder) {
                    ((FixedWidthTextHolder) renderer).setColumnWidth(usableWidth);
                }

                // All row cells share this one id; only the tag, "<key>.cell", tells them apart.
                cellView.setId(viewIdBase);
                BaseUIUtil.setViewTag(cellView, null, entry.getKey() + ".cell");
                // Example: weight 25 and 980 px to share give 245, plus any spare width from
                // computeCellExtraWidth.
                cellView.getLayoutParams().width = entry.getWeight() * usableWidth / 100 + cellExtraWidth;
            } else {
                // Inactive columns still get a renderer, created on the row view, whose label is
                // stretched to the usable width.
                renderer = entry.createView(rowView, hasFixedWidth);
                applyCellWidth(rowView, viewType, renderer);
            }

            // Runs once per column with the same width.
            BaseUIUtil.applyRowWidth(rowView, getUsableWidth());
            // Renderers that listen for row selection receive the spare cell width.
            if (cellExtraWidth > 0 && renderer instanceof RowSelectionListener) {
                ((RowSelectionListener) renderer).onIndexChanged(cellExtraWidth);
            }

            if (entry.isClickable()) {
                renderer.setOnClickListener(cellClickListener);
            }

            // Includes renderers for columns skipped only when no container is found, which are
            // never added because of the continue above.
            cellHandlers.add(renderer);
        }

    }

    /**
     * Builds one header cell per column, active or not, into the group found by groupId and
     * returns their text views keyed by column. animationsEnabled switches on the spare-width
     * share and the stretching of the last child.
     */
    public final Map layoutCellsInGroup(List columns, View itemView, int groupId, int cellWidthOffset, boolean animationsEnabled) {
        Map headerTextViewMap = new HashMap();
        int fixedWidth = getTableWidth() - fixedColumnsWidth;
        // Zero or negative width means the screen size is not available yet.
        if (fixedWidth <= 0) {
            // width not known yet
            return headerTextViewMap;
        }

        // The group is cleared below, but an existing placeholder is kept and added back first so
        // cells can align to it.
        ViewGroup group = (ViewGroup) itemView.findViewById(groupId);
        int startPadding = group.getPaddingStart();
        int endPadding = group.getPaddingEnd();
        int cellCount = 0;
        // Top and bottom padding are cleared; start and end padding are kept.
        group.setPaddingRelative(startPadding, 0, endPadding, 0);
        View placeHolder = group.findViewById(ViewIds.header_placeholder);

        group.removeAllViews();
        int headerMargins = ResourceHelper.getPixelSize(DimenRes.header_margin);
        int extraCellWidth = 0;
        if (animationsEnabled) {
            extraCellWidth = computeCellExtraWidth(columns, cellWidthOffset);
        }

        // The placeholder gets the header margin as top and bottom padding.
        if (placeHolder != null) {
            group.addView(placeHolder);
            placeHolder.setPaddingRelative(placeHolder.getPaddingStart(), headerMargins, placeHolder.getPaddingEnd(), headerMargins);
        }

        int columnsWidth = 0;
        Iterator iterator = columns.iterator();

        while (iterator.hasNext()) {
            TableColumn cell = (TableColumn) iterator.next();
            // Without an existing placeholder one is created just before the first cell.
            if (placeHolder == null && cellCount == 0) {
                addPlaceholderCell(group);
                placeHolder = group.findViewById(ViewIds.header_placeholder);
                placeHolder.setPaddingRelative(placeHolder.getPaddingStart(), headerMargins, placeHolder.getPaddingEnd(), headerMargins);
            }

            View headerCellView = createHeaderCell(cell, group);
            TextView headerTextView = (TextView) headerCellView.findViewById(cell.defaultFlag());
            // Consecutive ids let layoutCell place each cell after the previous one.
            headerCellView.setId(viewIdBase + cellCount);
            group.addView(headerCellView);
            if (headerTextView != null) {
                headerTextViewMap.put(cell, headerTextView);
            }

            // Example: weight 30 of 980 px, 50 spare and offset 10 give 294 + 50 + 10 = 354.
            int cellWidth = cell.getWeight() * fixedWidth / 100 + extraCellWidth + cell.getOffset();
            columnsWidth += cellWidth;
            layoutCell(group, headerCellView, cellWidth);
            cell.applyToView(headerTextView);
            ++cellCount;
        }

        // Leftover width goes to the last child so the header row fills the usable screen width.
        // Example: usable 1920, offset 490, fixed 100 and cells totalling 1200 leave 130 px for
        // the last cell.
        if (animationsEnabled && cellCount > 0) {
            int spaceLeft = getUsableWidth() - cellWidthOffset - fixedColumnsWidth - columnsWidth;
            if (spaceLeft > 0) {
                group.getChildAt(group.getChildCount() - 1).getLayoutParams().width += spaceLeft;
            }
        }

        return headerTextViewMap;
    }

    /**
     * The column's sort mode value is used as the header layout resource; its text view is bound
     * to the sort model when found.
     */
    public final View createHeaderCell(TableColumn column, ViewGroup parent) {
        int headerLayout = column.getSortMode();
        View headerView = inflater.inflate(headerLayout, parent, false);
        TextView headerTextView = (TextView) headerView.findViewById(column.defaultFlag());
        if (headerTextView == null) {
            CommonUtils2.logError("no headerCell for column " + column.getKey() + " found");
        } else {
            sortModel.bindHeaderCell(headerTextView, column);
        }
        // The accessibility hint is appended even when the text view was not found.
        AccessibilityHelper.appendMandatoryHint(headerTextView, column);
        return headerView;
    }

    /**
     * Renderer that shows an expanded row's sub-rows as pairs of views added to the row container.
     */
    public class CellsHolder extends ColumnRenderer {
        public final ViewGroup container;
        public final List subRows = new ArrayList();
        public final RowLayout model;

        public CellsHolder(ViewGroup container, RowLayout model) {
            super(null);
            this.container = container;
            this.model = model;
        }

        /**
         * Recreates sub-row views only when the number of sub-rows changes; otherwise the existing
         * holders are rebound to the new data by index.
         */
        @Override
        public void bindData(ColumnItem row) {
            if (row.isExpanded()) {
                List subRows = row.getSubRows();
                int subRowsSize = subRows.size();
                if (subRowsSize != this.subRows.size()) {
                    clearSubRows();
                    createSubRows(subRows);
                }

                for (int i = 0; i < subRowsSize; ++i) {
                    ColumnItem subRow = (ColumnItem) subRows.get(i);
                    BaseFixedColumnTableRowAdapter.CellsHolder.SubRowHolder holder = (BaseFixedColumnTableRowAdapter.CellsHolder.SubRowHolder) this.subRows.get(i);
                    holder.bindPosition(i, subRow);
                }
            } else {
                // Collapsed rows lose all sub-row views.
                clearSubRows();
            }

        }

        /**
         * Removes each holder's two views from the container before forgetting the holders.
         */
        private void clearSubRows() {
            Iterator iterator = subRows.iterator();

            while (iterator.hasNext()) {
                BaseFixedColumnTableRowAdapter.CellsHolder.SubRowHolder r = (BaseFixedColumnTableRowAdapter.CellsHolder.SubRowHolder) iterator.next();
                r.removeFrom(container);
            }

            subRows.clear();
        }

        /**
         * getExtraFooterCount and getExtraCellCount serve as the two sub-row layout resources;
         * with either at 0 (the defaults) no sub-rows are created.
         */
        public final void createSubRows(List subRowsData) {
            if (getExtraFooterCount() != 0 && getExtraCellCount() != 0) {
                for (ColumnItem subRow : (List<ColumnItem>) subRowsData) {
                    View leftPart = inflater.inflate(getExtraFooterCount(), container, false);
                    container.addView(leftPart);
                    FixedColumnRowLayout.markFixedPinned(leftPart);
                    View rightPart = inflater.inflate(getExtraCellCount(), container, false);
                    container.addView(rightPart);
                    FixedColumnRowLayout.markFixed(rightPart);
                    BaseFixedColumnTableRowAdapter.CellsHolder.SubRowHolder holder = new BaseFixedColumnTableRowAdapter.CellsHolder.SubRowHolder(leftPart, rightPart, subRow);
                    subRows.add(holder);
                }
            }

        }

        /**
         * One sub-row: its views hold the scroll columns and the fixed columns, and a click on
         * either reports the row given at creation to onSubRowClicked.
         */
        public class SubRowHolder extends ColumnRenderer implements View.OnClickListener {
            public final ColumnItem row;
            public final List cellHandlers = new ArrayList();
            public final View rightView;
            public final View leftView;

            public SubRowHolder(View leftView, View rightView, ColumnItem row) {
                super(null);
                this.leftView = leftView;
                this.rightView = rightView;
                this.row = row;

                // The scroll-columns cells are offset by the fixed columns' width and share spare
                // width; the fixed-columns cells get neither.
                int cellW = computeColumnsWidth(model);
                BaseFixedColumnTableRowAdapter.this.buildCells(leftView, model.getScrollColumns(), SUB_ROW_VIEW_TYPE, cellHandlers, cellW, ViewIds.cells_container, true);
                BaseFixedColumnTableRowAdapter.this.buildCells(rightView, model.getFixedColumns(), SUB_ROW_VIEW_TYPE, cellHandlers, 0, ViewIds.cells_container, false);
                leftView.setOnClickListener(this);
                rightView.setOnClickListener(this);
            }

            @Override
            public void bindData(ColumnItem row) {
            }

            /**
             * Removing views not in the container has no effect.
             */
            public void removeFrom(ViewGroup container) {
                container.removeView(leftView);
                container.removeView(rightView);
            }

            /**
             * Binds every cell of both views with the sub-row index.
             */
            @Override
            public void bindPosition(int position, ColumnItem row) {
                Iterator iterator = cellHandlers.iterator();

                while (iterator.hasNext()) {
                    ColumnRenderer handler = (ColumnRenderer) iterator.next();
                    handler.bindPosition(position, row);
                }

            }

            @Override
            public void onClick(View v) {
                BaseFixedColumnTableRowAdapter.this.onSubRowClicked(row);
            }
        }
    }

    /**
     * Hook for sub-row clicks; does nothing by default.
     */
    public void onSubRowClicked(ColumnItem row) {
    }

    /**
     * Holds the scroll-columns part of a data row and binds its renderers.
     */
    public class FooterHolder extends RecyclerView.ViewHolder {
        public final View footerView;
        public final List footerCellHandlers;
        public final View footerDividerView;
        public ColumnItem row;

        public FooterHolder(View itemView, List footerCellHandlers) {
            super(itemView);
            footerView = itemView;
            this.footerCellHandlers = footerCellHandlers;
            this.footerDividerView = itemView.findViewById(ViewIds.footer_divider);
            FixedColumnRowLayout.markFixedPinned(itemView);
        }

        /**
         * Binds each footer renderer in order with the displayed-row index.
         */
        public void bind(ColumnItem row, int rowPosition) {
            this.row = row;
            Iterator iterator = footerCellHandlers.iterator();
            while (iterator.hasNext()) {
                ColumnRenderer cellHandler = (ColumnRenderer) iterator.next();
                cellHandler.bindPosition(rowPosition, this.row);
            }
        }
    }

    /**
     * Example: 10 rows with the leading row and a footer give 12 items.
     */
    @Override
    public int getItemCount() {
        int allRowsCount = getAllRows().size();
        int itemCount = allRowsCount;
        if (hasLeadingRow()) {
            itemCount++;
        }

        if (hasFooter(allRowsCount)) {
            itemCount++;
        }
        return itemCount;
    }

    /**
     * Ids follow positions, so an item's id changes when rows move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Position 0 is the column-title row, the footer comes next when present, and the remaining
     * positions map to displayed rows one below their adapter position.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && hasLeadingRow()) {
            return LEADING_ROW_VIEW_TYPE;
        }

        int allRowsCount = getAllRows().size();

        // The footer check runs before the row lookup, so the footer position never indexes the
        // rows list.
        if (hasFooter(allRowsCount)) {
            Integer footerViewType = getFooterViewType(position, getItemCount(), allRowsCount);
            if (footerViewType != null) {
                return footerViewType;
            }
        }

        int rowPosition = position - (hasLeadingRow() ? 1 : 0);

        final List rows = getDisplayedRows();
        ColumnItem row = (ColumnItem) rows.get(rowPosition);
        // Rows accepted by handleRowTap (special rows by default) get the special view type and
        // are shown by a placeholder.
        if (handleRowTap(row)) {
            return getSpecialRowViewType(row);
        }

        return getRowViewType(row);
    }

    /**
     * Holder for special rows; it keeps only the row index it was last bound to.
     */
    public static class PlaceholderHolder extends RecyclerView.ViewHolder {
        public int lastPosition;

        public PlaceholderHolder(View itemView) {
            super(itemView);
        }

        /**
         * Calls onRecycle before storing the new position, so subclasses can clear state left from
         * the previous row.
         */
        public final void bindPosition(int position) {
            onRecycle();
            lastPosition = position;
        }

        public void onRecycle() {
        }
    }

    /**
     * Lets the expander refresh after a sort on the given column, using allRows.
     */
    public void onColumnSorted(String columnKey) {
        if (RowExpander.isPresent(expandLogic)) {
            expandLogic.forceUpdate(columnKey, getAllRows());
        }

    }

    /**
     * The bound is checked against allRows; the listener receives the position as passed in, which
     * comes from the displayed rows.
     */
    public void onRowClick(int position) {
        List rows = this.getAllRows();
        int postSize = rows.size();
        if (position < postSize) {
            if (rowClickListener != null) {
                rowClickListener.onRowClick(position, this);
            } else {
                CommonUtils2.logWarning("ignored click on row with index=" + position + "; null listener");
            }
        } else {
            CommonUtils2.logWarning("ignored click on row with index=" + position + "; we have only " + postSize + " rows");
        }
    }

    /**
     * Ignored with no listener or when the position is past allRows.
     */
    public void onRowLongClick(View view, int position) {
        if (rowLongClickListener == null) {
            return;
        }
        List rows = this.getAllRows();
        int postSize = rows.size();
        if (position < postSize) {
            rowLongClickListener.onRowLongClick(view, position, this);
        }
    }

    public RowExpander getExpandLogic() {
        return expandLogic;
    }

    /**
     * A changed period reschedules a queued paced message to fire after the new period from now;
     * without a queued message only the field changes.
     */
    public void setPacePeriod(long period) {
        if (period != pacePeriod && paceHandler.hasMessages(1)) {
            paceHandler.removeMessages(1);
            paceHandler.sendEmptyMessageDelayed(1, period);
        }

        pacePeriod = period;
        if (Control.isDebugEnabled()) {
            logTable("Pace set to:" + period, false);
        }
    }

    /**
     * Default treats rows flagged special as special rows.
     */
    @Override
    public boolean handleRowTap(ColumnItem row) {
        return row.isSpecial();
    }

    /**
     * Default table always shows the column-title row at position 0.
     */
    public boolean hasLeadingRow() {
        return true;
    }

    /**
     * The third argument reaches ColumnsPart as its viewType.
     */
    public BaseFixedColumnTableRowAdapter.ColumnGroupHolder createColumnGroupHolder(View leadingView, RowLayout layout, int viewType) {
        return new BaseFixedColumnTableRowAdapter.ColumnGroupHolder(leadingView, layout, viewType);
    }

    public BaseFixedColumnTableRowAdapter.PlaceholderHolder createPlaceholderHolder(View view) {
        return new BaseFixedColumnTableRowAdapter.PlaceholderHolder(view);
    }


    /**
     * Combines the fixed-columns and scroll-columns parts into the holder that handles clicks.
     */
    public BaseFixedColumnTableRowAdapter.RowHolder createRowViewHolder(View itemView, BaseFixedColumnTableRowAdapter.HeaderHolder runnable, BaseFixedColumnTableRowAdapter.FooterHolder footer, int viewType) {
        return new BaseFixedColumnTableRowAdapter.RowHolder(itemView, runnable, footer);
    }

    /**
     * Builds renderers for the fixed and extra fixed columns into the cells container of the fixed
     * part; they share spare width only when the layout has no scroll columns. A
     * NullPointerException is logged and yields an empty list.
     */
    public List createCellHandlers(View itemView, View rowContainer, RowLayout layout, int viewType) {
        List cellHandlers = new ArrayList();
        try {
            List columns = new ArrayList();
            if (layout.getFixedColumns() != null) {
                columns.addAll(layout.getFixedColumns());
            }

            if (layout.getExtraFixedColumns() != null) {
                columns.addAll(layout.getExtraFixedColumns());
            }

            buildCells(rowContainer, columns, viewType, cellHandlers, 0, ViewIds.cells_container, layout.getScrollColumns().isEmpty());
            // For view type 4 with an expander, the expander cell is added and, when both extra
            // layout values are set, a CellsHolder for sub-rows.
            if (viewType == FINANCIAL_ADVISOR_ROW_VIEW_TYPE && RowExpander.isPresent(expandLogic)) {
                ColumnRenderer advisorHolder = expandLogic.createExpanderCell(rowContainer, viewType);
                if (advisorHolder != null) {
                    cellHandlers.add(advisorHolder);
                    if (getExtraFooterCount() != 0 && getExtraCellCount() != 0) {
                        cellHandlers.add(createCellsHolder(itemView, layout));
                    }
                }
            }
        } catch (NullPointerException e) {
            // Any renderers built before the exception are discarded.
            CommonUtils2.logException(e);
            cellHandlers = new ArrayList();
        }

        return cellHandlers;
    }

    /**
     * Redraws every item; no pacing is applied.
     */
    @Override
    public void onDataChanged() {
        this.notifyDataSetChanged();
    }

    /**
     * Returns the host's result for posting the runnable to the UI thread.
     */
    public boolean postToUiThread(Runnable runnable) {
        return tableHost.postToUi(runnable);
    }

    /**
     * Screen width of the host activity as reported by ScreenMetrics.
     */
    public int getUsableWidth() {
        return ScreenMetrics.getWidth(tableHost.getActivity());
    }

    /**
     * Base for the weighted widths, from ScreenMetrics.getMinDimension for the host activity.
     */
    public int getTableWidth() {
        return ScreenMetrics.getMinDimension(tableHost.getActivity());
    }

    /**
     * Clears the sort on allRows and drops the sorted copy, so the table shows rows in insertion
     * order after the update.
     */
    public void clearRowsState() {
        sortModel.clearSort(getAllRows());
        sortedRows = null;
        onFooterUpdate();
    }

    /**
     * Any column setting change re-sorts and updates the rows; the arguments are not used and the
     * result is always true.
     */
    @Override
    public boolean applyColumnSettings(TableColumn column, Boolean field, boolean updateLayout, boolean approved) {
        updateRowsWhenReady();
        return true;
    }

    /**
     * Returns whether a sort change was flagged and clears the flag, so each change is reported
     * once.
     */
    public boolean consumeSortChange() {
        boolean sort = sortChanged;
        sortChanged = false;
        return sort;
    }

    /**
     * Sets the mode on every active column, then redraws the whole table.
     */
    public void setCellsSort(int field) {
        List<TableColumn> columns = getColumnList();
        for (TableColumn column : columns) {
            if (!column.isActive()) continue;
            column.setMode(field);
        }
        onDataChanged();
    }

    /**
     * Posted to the UI thread so the expander, the sort callback and the row update run there in
     * that order.
     */
    public void setSortField(String sortField, int order) {
        Runnable sortAction = new Runnable() {
            @Override
            public void run() {
                expandLogic.expandByKey(getDisplayedRows(), sortField, order);
                onColumnSorted(sortField);
                onFooterUpdate();
            }
        };

        this.postToUiThread(sortAction);
    }

    /**
     * The row view must be a ViewGroup, since sub-row views are added to it.
     */
    public final ColumnRenderer createCellsHolder(View rowView, RowLayout layout) {
        return new BaseFixedColumnTableRowAdapter.CellsHolder((ViewGroup) rowView, layout);
    }

    /**
     * With hasHeader, builds the fixed and extra fixed columns with spare width plus the optional
     * expander and sub-row cells; otherwise builds the scroll columns offset by the fixed columns'
     * width.
     */
    public List createRowCellHandlers(boolean hasHeader, View itemView, RowLayout layout, int viewType) {
        List cellHandlers = new ArrayList();

        try {
            if (hasHeader) {
                List columns = new ArrayList();
                if (layout.getFixedColumns() != null) {
                    columns.addAll(layout.getFixedColumns());
                }

                if (layout.getExtraFixedColumns() != null) {
                    columns.addAll(layout.getExtraFixedColumns());
                }

                addCells(itemView, columns, viewType, cellHandlers, 0, ViewIds.cells_container);
                // The expander cell is added for view type 4, or for view type 14 when the feature
                // config is enabled, and only when an expander is present.
                if ((viewType == FINANCIAL_ADVISOR_ROW_VIEW_TYPE || viewType == 14 && Control.getInstance().getFeatureConfig().isEnabled())
                        && RowExpander.isPresent(expandLogic)) {
                    ColumnRenderer advisorHolder = expandLogic.createExpanderCell(itemView, viewType);
                    if (advisorHolder != null) {
                        cellHandlers.add(advisorHolder);
                        if (getExtraFooterCount() != 0 && getExtraCellCount() != 0) {
                            cellHandlers.add(createCellsHolder(itemView, layout));
                        }
                    }
                }
            } else {
                // Scroll-column cells start after the fixed columns' total width.
                int extraWidth = computeColumnsWidth(layout);
                addCells(itemView, layout.getScrollColumns(), viewType, cellHandlers, extraWidth, ViewIds.cells_container);
            }
        } catch (NullPointerException e) {
            CommonUtils2.logException(e);
            cellHandlers = new ArrayList();
        }

        return cellHandlers;
    }

    /**
     * Data-row holder: forwards clicks and long clicks to the adapter with the displayed-row index
     * from the last bind.
     */
    public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final BaseFixedColumnTableRowAdapter.HeaderHolder headerPart;
        public final BaseFixedColumnTableRowAdapter.FooterHolder footerPart;
        public int position;

        public RowHolder(View itemView, BaseFixedColumnTableRowAdapter.HeaderHolder header, BaseFixedColumnTableRowAdapter.FooterHolder footer) {
            super(itemView);
            headerPart = header;
            footerPart = footer;
            itemView.setOnClickListener(this);
            // The long-click listener is attached only if one was set before this holder was
            // created; setting it later does not affect existing holders.
            if (rowLongClickListener != null) {
                itemView.setOnLongClickListener(this);
            }
        }

        /**
         * Copies the view and both parts of another holder and registers new listeners on the same
         * view.
         */
        public RowHolder(BaseFixedColumnTableRowAdapter.RowHolder other) {
            this(other.itemView, other.headerPart, other.footerPart);
        }

        /**
         * Either part may be null and is then skipped.
         */
        public void bind(ColumnItem row, int rowPosition) {
            position = rowPosition;
            if (headerPart != null) {
                headerPart.bind(row, rowPosition);
            }
            if (footerPart != null) {
                footerPart.bind(row, rowPosition);
            }
        }

        @Override
        public void onClick(View v) {
            BaseFixedColumnTableRowAdapter.this.onRowClick(position);
        }

        /**
         * Returns true so the long press is consumed even when no long-click listener is set.
         */
        @Override
        public boolean onLongClick(View v) {
            BaseFixedColumnTableRowAdapter.this.onRowLongClick(v, position);
            return true;
        }
    }

    /**
     * The column-title row binds its header cells; other positions map to a displayed row, which
     * goes to a PlaceholderHolder when special or to a RowHolder otherwise.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The column-title holder receives the adapter position, which is 0.
        if (holder.getItemViewType() == LEADING_ROW_VIEW_TYPE) {
            ((ColumnGroupHolder) holder).bind(position);
        } else {
            int rowPosition = position - (hasLeadingRow() ? 1 : 0);
            final List rows = getDisplayedRows();
            ColumnItem row = (ColumnItem) rows.get(rowPosition);
            // A special row's holder must be a PlaceholderHolder, as created by default for view
            // type 2.
            if (handleRowTap(row)) {
                ((PlaceholderHolder) holder).bindPosition(rowPosition);
            } else if (RowHolder.class.isInstance(holder)) {
                BaseFixedColumnTableRowAdapter.RowHolder rowHolder = (BaseFixedColumnTableRowAdapter.RowHolder) holder;
                rowHolder.bind(row, rowPosition);
                onRowBound(rowHolder.itemView, row);
            }
        }
    }

    /**
     * Hook after a RowHolder is bound, receiving its view and row.
     */
    public void onRowBound(View itemView, ColumnItem row) {
    }

    /**
     * Normal rows (types 3 and 4) are built from getRowLayoutId; type 1 uses the cell layout id
     * and type 2 the header layout id. Any other view type throws, so subclasses that return other
     * types must create those holders.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != DEFAULT_ROW_VIEW_TYPE && viewType != FINANCIAL_ADVISOR_ROW_VIEW_TYPE) {
            if (viewType == LEADING_ROW_VIEW_TYPE) {
                View leadingView = inflateView(getCellLayoutId(), parent);
                // Keeps the column-title holder so it can be reached later through tableHeader.
                tableHeader = createColumnGroupHolder(leadingView, layoutModel, getUsableWidth());
                return tableHeader;
            } else if (viewType == SPECIAL_ROW_VIEW_TYPE) {
                View view = inflateView(getHeaderLayoutId(), parent);
                return createPlaceholderHolder(view);
            } else {
                throw new RuntimeException("unsupported viewType=" + viewType);
            }
        } else {
            View rowView = inflateView(getRowLayoutId(viewType), parent);
            RowLayout layoutModel = getColumnGroupForType(viewType);
            return createRowHolder(rowView, layoutModel, viewType);
        }
    }

    /**
     * Inflates without attaching, leaving RecyclerView to add the view.
     */
    public View inflateView(int layoutId, ViewGroup parent) {
        System.currentTimeMillis();
        return inflater.inflate(layoutId, parent, false);
    }

    /**
     * Default sort model bound to the context and this adapter.
     */
    public TableHelper createSortModel(Context context) {
        return new TableHelper(context, this);
    }

    /**
     * Layout resource for the first view of each sub-row; 0 disables sub-rows.
     */
    public int getExtraFooterCount() {
        return 0;
    }

    /**
     * Layout resource for the second view of each sub-row; 0 disables sub-rows.
     */
    public int getExtraCellCount() {
        return 0;
    }

    /**
     * Collects field ids from columns that provide them, in column order; duplicates are kept.
     */
    public List getVisibleColumnIndices() {
        List list = new ArrayList();
        for (TableColumn column : (List<TableColumn>) getColumnList()) {
            if (column instanceof FieldIdsProvider) {
                for (Integer fieldId : ((FieldIdsProvider) column).getFieldIds()) {
                    // Entries equal to Integer.MAX_VALUE are left out.
                    if (fieldId.intValue() != Integer.MAX_VALUE) {
                        list.add(fieldId);
                    }
                }
            }
        }
        return list;
    }

    /**
     * The key argument is the prefix passed to getSortKey; without a layout model nothing is saved
     * and an error is logged.
     */
    public void saveSortSetting(String key, String column, Boolean ascending) {
        String key1 = getSortKey(key);
        if (StringUtils.isNull(key1)) {
            CommonUtils2.logError("Failed to save sorting since layout is unknown.");
        } else {
            savedSortKeys.put(key1, column);
            savedSortAscending.put(key1, ascending);
        }
    }

    /**
     * Subclasses may override this to supply their own row list; every row count and lookup in the
     * adapter goes through it.
     */
    public List getAllRows() {
        return allRows;
    }

    /**
     * All rows in insertion order: the list that rows are added to and removed from.
     */
    public List getTableRows() {
        return getAllRows();
    }

    /**
     * Counts rows in allRows accepted by the predicate; 0 for an empty table.
     */
    public int countRows(java.util.function.Predicate predicate) {
        int count = 0;
        for (Object row : getAllRows()) {
            if (predicate.test(row)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The rows were changed: they are sorted again and the table is updated.
     */
    public void notifyRowsChanged() {
        // Same path as updateRowsWhenReady: sorting, possibly on the account queue, followed by a
        // paced update.
        updateRowsWhenReady();
    }
}
