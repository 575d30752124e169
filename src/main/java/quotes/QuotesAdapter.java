package quotes;

import android.os.Parcelable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ColumnItem;
import app.quote.QuotePersistentItem;
import app.quotes.PageManager;
import app.quotes.QuotesSubscription;
import app.quotes.TableStyle;
import app.quotes2.AbstractQuoteList;
import app.quotes2.QuotePage;
import app.quotes2.QuotesTableRow;

import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowFilter;
import atws.shared.ui.table.RowLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;


/**
 * The table of one quote page (a watchlist or a scanner): one QuotesTableRow per quote of the
 * page, then the placeholder (fake) row. The rows tell their updates to the page's row listener
 * (TableStyle), which hands them back here; the scroll position is kept with the page.
 */
public class QuotesAdapter extends AbstractQuoteList {

    /** Quotes of the page that are shown (not hidden rows). */
    public static final RowFilter VISIBLE_FILTER = o -> o instanceof QuotePersistentItem && !((QuotePersistentItem) o).getRowType().isHidden();

    public final BaseFragmentHost host;
    public final QuotesSubscription subscription;
    public final boolean sortable;
    public TableStyle dataSource;
    public boolean active;
    public boolean layoutReady = true;
    public Runnable onUpdateListener;
    /** The column whose values the rows are filtered by, null for none. */
    public String filterColumn;
    /** The quote of the row that was expanded when the state was saved. */
    public QuotePersistentItem expandedItem;

    public QuotesAdapter(BaseFragmentHost host, QuotePage page, boolean sortable, TableStyle dataSource, QuotesSubscription subscription,
                         int rowLayout, int fakeRowLayout, int headerLayout, String layoutId) {
        super(host, page, dataSource, rowLayout, fakeRowLayout, headerLayout, layoutFor(page, layoutId));
        this.host = host;
        this.sortable = sortable;
        this.dataSource = dataSource;
        this.subscription = subscription;
    }

    /** A quotes table with the quote row layouts; the layout of its columns is the page source's. */
    public QuotesAdapter(BaseFragmentHost host, QuotePage page, boolean sortable, TableStyle dataSource, QuotesSubscription subscription, String pageSource) {
        this(host, page, sortable, dataSource, subscription, R.layout.quote_row, R.layout.quote_row_fake, R.layout.table_header_row, pageSource);
    }

    /** The columns of the page: its own layout, else the one of the layout id. */
    public static RowLayout layoutFor(QuotePage page, String layoutId) {
        RowLayout layout = page != null ? page.getLayout() : null;
        return layout != null ? layout : LayoutManager.getLayoutByName(layoutId != null ? layoutId : "WATCHLIST");
    }

    /** The market data fields the page's columns show, as a new list the caller may change. */
    public List getColumnsWithoutWatchlist() {
        return getColumnLayout().getColumnIds();
    }

    public QuotesSubscription getSubscription() {
        return subscription;
    }

    public QuotesSubscription getQuotesSubscription() {
        return subscription;
    }

    public QuotePage getPage() {
        return getQuotePage();
    }

    public void setDataSource(TableStyle dataSource) {
        this.dataSource = dataSource;
        setListener(dataSource);
    }

    public void setOnUpdateListener(Runnable listener) {
        onUpdateListener = listener;
    }

    public void setLayoutReady(boolean ready) {
        layoutReady = ready;
    }

    // ---- rows

    public List<QuotesTableRow> getRowList() {
        List<QuotesTableRow> rows = new ArrayList<>();
        for (Object row : getAllRows()) {
            if (row instanceof QuotesTableRow && !((QuotesTableRow) row).isFake()) {
                rows.add((QuotesTableRow) row);
            }
        }
        return rows;
    }

    /** The quote rows of the list (as {@link #getRowList()}). */
    public List<QuotesTableRow> rows() {
        return getRowList();
    }

    public ColumnItem getRowAt(int position) {
        return getSortedRow(position);
    }

    public ColumnItem getItemAt(int position) {
        return getSortedRow(position);
    }

    public ColumnItem sortedRow(int position) {
        return getSortedRow(position);
    }

    public boolean hasData() {
        return !getRowList().isEmpty();
    }

    public boolean hasFooter() {
        return hasFooter(getAllRows().size());
    }

    /** The index among the shown rows of the row of the quote, -1 when it has none. */
    public int indexOfQuote(QuotePersistentItem quote) {
        return findRowIndex(o -> o instanceof QuotesTableRow && quote.equals(((QuotesTableRow) o).getItem()));
    }

    /** Appends rows for the quotes (a page that loads more). */
    public void addAllRows(Collection<QuotePersistentItem> quotes) {
        for (QuotePersistentItem quote : quotes) {
            getQuotePage().addRow(quote);
        }
        updateFrom(getQuotePage());
    }

    /** The rows are built again from the page's quotes. */
    public void rebuildRows() {
        updateFrom(getQuotePage());
    }

    public void resetPage() {
        clearAll();
        rebuildRows();
    }

    /**
     * Selects (expands) the row at rowIndex, or with -1 the row whose contract key is the name (the
     * watchlist search's one match, on the page that was switched to).
     */
    public void selectPage(String pageName, int rowIndex) {
        rebuildRows();
        int index = rowIndex >= 0 ? rowIndex : findRowIndex(o -> o instanceof QuotesTableRow && pageName != null && pageName.equals(((QuotesTableRow) o).getSpec()));
        if (index >= 0 && !getSortedRow(index).isExpanded()) {
            toggleRow(index);
        }
    }

    /**
     * Takes the row off the page: its quote leaves the page and the subscription (which stores the
     * page), the row leaves the table.
     */
    public void removeRow(QuotesTableRow row) {
        subscription.removeRowFromWatchlist(getQuotePage(), row);
        getTableRows().remove(row);
        notifyRowsChanged();
    }

    /** A row of the page changed: its cells are drawn again. */
    public void onRowChanged(QuotesTableRow row) {
        notifyRowChanged(row);
        Runnable listener = onUpdateListener;
        if (listener != null) {
            listener.run();
        }
    }

    @Override
    public void openRowDetails(ColumnItem item) {
        super.openRowDetails(item);
    }

    public void refreshRows() {
        updateRows(false);
    }

    public void updateRows() {
        updateRows(true);
    }

    /** The rows are built again from the page's quotes (an edited or synced page), then sorted and drawn. */
    @Override
    public void refresh() {
        rebuildRows();
        refreshRowsAndUpdate();
        updateRows(true);
    }

    public void refreshSelection() {
        notifyDataSetChanged();
    }

    // ---- filter and sort

    public boolean isFiltered() {
        return filterColumn != null;
    }

    /** The rows are filtered by the values of the column; null shows them all. */
    public void applyFilter(String column) {
        filterColumn = column;
        applyFilter();
    }

    public void applyFilter() {
        resetSortedRows();
        updateRows(true);
    }

    /** The name that the sort of this page is saved under. */
    public String getSortState() {
        return getQuotePage().getName();
    }

    public void restoreSortState(String sortState) {
        if (sortable && sortState != null) {
            restoreSortSetting(sortState);
        }
    }

    public void restoreColumns() {
        refreshCellsAndNotify();
    }

    // ---- expanded row

    public void toggleRow(int position) {
        ColumnItem row = getSortedRow(position);
        if (row != null) {
            row.setExpanded(!row.isExpanded());
            notifyRowChanged(row);
        }
    }

    /** The shown row is drawn again. */
    public final void notifyRowChanged(Object row) {
        int index = getDisplayedRows().indexOf(row);
        if (index >= 0) {
            notifyItemChanged(index + (hasLeadingRow() ? 1 : 0));
        }
    }

    /** A page of one quote shows it expanded. */
    public void expandSingleRowIfNecessary() {
        List<QuotesTableRow> rows = getRowList();
        if (rows.size() == 1 && !rows.get(0).isExpanded()) {
            rows.get(0).setExpanded(true);
            notifyRowChanged(rows.get(0));
        }
    }

    /** The quote rows keep their expanded state themselves (the table has no expander). */
    @Override
    public ColumnItem getExpandedRowOrNull() {
        return getRowList().stream().filter(ColumnItem::isExpanded).findFirst().orElse(null);
    }

    public void saveExpandedState() {
        Object expanded = getExpandedRowOrNull();
        expandedItem = expanded instanceof QuotesTableRow ? ((QuotesTableRow) expanded).getItem() : null;
    }

    // ---- activity of the page

    /**
     * The page is shown: its rows are built when it has none yet, and the table's rows (the footer
     * last) become the subscription's rows, to subscribe as they come into view.
     */
    public void activate() {
        active = true;
        if (getAllRows().isEmpty()) {
            updateFrom(getQuotePage());
        }
        if (subscription != null) {
            // the shown page's rows are the ones the subscription's page manager follows
            if (subscription.getPageManager() == null) {
                subscription.setPageManager(new PageManager(this));
            } else {
                subscription.getPageManager().setAdapter(this);
            }
            subscription.setRowsAndSelect((List<QuotesTableRow>) getTableRows());
            markDirty();
        }
        setListener(dataSource);
        updateRows(true);
    }

    public void deactivate() {
        active = false;
    }

    public void deactivateIfActive(boolean saveState) {
        if (active) {
            if (saveState) {
                saveExpandedState();
            }
            deactivate();
        }
    }

    /** Before the pager switches away from this page. */
    public void prepareForSwitch() {
        saveExpandedState();
    }

    /** Back on the page (activated when it was not yet): the expanded row of the saved state is expanded again. */
    public void resume() {
        if (!active) {
            activate();
        }
        QuotePersistentItem item = expandedItem;
        if (item != null) {
            for (QuotesTableRow row : getRowList()) {
                row.setExpanded(item.equals(row.getItem()));
            }
        }
        setLayoutReady(true);
        refreshRows();
    }

    // ---- scroll state, kept with the page

    public void saveScrollState(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView != null ? recyclerView.getLayoutManager() : null;
        if (layoutManager != null) {
            getQuotePage().setParcelableState(layoutManager.onSaveInstanceState());
        }
    }

    public void saveScrollPosition(RecyclerView recyclerView) {
        saveScrollState(recyclerView);
    }

    public void restoreScrollState(RecyclerView recyclerView) {
        Parcelable state = getQuotePage().getParcelableState();
        RecyclerView.LayoutManager layoutManager = recyclerView != null ? recyclerView.getLayoutManager() : null;
        if (state != null && layoutManager != null) {
            layoutManager.onRestoreInstanceState(state);
        }
    }

    // ---- binding

    /** A page that may ask for more rows when its last row is shown. */
    public boolean canLoadMore() {
        return false;
    }

    @Override
    public void onRowBound(View itemView, ColumnItem row) {
        super.onRowBound(itemView, row);
        bindItem(row);
    }

    public void bindItem(ColumnItem item) {
        if (item instanceof QuotesTableRow) {
            bindRow((QuotesTableRow) item);
        }
    }

    /** The bound row tells its updates to the page's row listener. */
    public void bindRow(QuotesTableRow row) {
        row.setRowListener(dataSource);
    }

    @Override
    public int getRowViewType(ColumnItem row) {
        return row instanceof QuotesTableRow ? getRowViewType((QuotesTableRow) row) : super.getRowViewType(row);
    }

    /** The type of the base table for the row (quote rows are rows of the base table). */
    private int baseRowViewType(Object row) {
        return super.getRowViewType((ColumnItem) row);
    }

    public int getRowViewType(QuotesTableRow row) {
        return rowViewType(row);
    }

    public int rowViewType(QuotesTableRow row) {
        return baseRowViewType(row);
    }

    public int getSpecialRowViewType(ColumnItem item) {
        return super.getSpecialRowViewType(item);
    }

    @Override
    public PlaceholderHolder createPlaceholderHolder(View view) {
        return createRowViewHolder(view);
    }

    /** The holder of the placeholder (fake) row. */
    public PlaceholderHolder createRowViewHolder(View view) {
        return super.createPlaceholderHolder(view);
    }
}
