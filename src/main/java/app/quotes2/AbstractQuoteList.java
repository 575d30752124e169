/*
 * Turns a QuotePage's items into QuotesTableRow table rows followed by one footer FakeRow.
 * updateFrom rebuilds the row list from the page, carrying each item's view state over from the
 * row that held an equal item before, then appends the footer and notifies the table. The dirty
 * flag set by markDirty makes each footer update call the row listener's onFlush. Counting and
 * matching helpers skip fake rows through isFake.
 */
package app.quotes2;

import atws.activity.base.BaseFragmentHost;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.ViewHost;

import app.logging.StringUtils;
import control.Record;
import filters.ActiveSessionPartial;
import app.quote.QuotePersistentItem;
import app.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import utils.CommonUtils2;

public abstract class AbstractQuoteList extends BaseFixedColumnTableRowAdapter implements QuotePageHost {
    public boolean dirty;
    /**
     * One footer instance is reused; updateFrom clears the rows before calling addFooter, so after
     * a rebuild it is the single last row.
     */
    public final FakeRow footer = new FakeRow();
    public final QuotePage quotePage;
    public final QuoteRowListener rowListener;

    @Override
    public int getColumnsViewId() {
        return ViewIds.columns;
    }

    public AbstractQuoteList(BaseFragmentHost baseFragmentHost, QuotePage quotePage, QuoteRowListener quoteRowListener, int layoutRes, int rowLayoutRes, int headerLayoutRes, RowLayout rowLayout) {
        super(new ViewHost.FragmentViewHost(baseFragmentHost), layoutRes, rowLayoutRes, headerLayoutRes, rowLayout);
        this.quotePage = quotePage;
        this.rowListener = quoteRowListener;
    }

    @Override
    public void onFooterUpdate() {
        super.onFooterUpdate();
        // onFlush fires only after markDirty has set the flag.
        if (this.dirty) {
            this.rowListener.onFlush();
        }
    }

    public void addFooter() {
        getTableRows().add(this.footer);
    }

    public void clearAll() {
        for (QuotesTableRow row : (List<QuotesTableRow>) getTableRows()) {
            row.clearData();
        }
    }

    public FakeRow getFooter() {
        return this.footer;
    }

    /**
     * Matches by reference (==) against each row's record and returns the first hit, or null when
     * none matches.
     */
    public QuotesTableRow findByRecord(Record record) {
        for (QuotesTableRow quotesTableRow : (List<QuotesTableRow>) getTableRows()) {
            if (quotesTableRow.getRecord() == record) {
                return quotesTableRow;
            }
        }
        return null;
    }

    /**
     * Builds a predicate for the item through ActiveSessionPartial and counts the rows that pass
     * isActiveMatch.
     */
    public int countMatching(QuotePersistentItem quotePersistentItem) {
        Predicate predicate = ActiveSessionPartial.predicateFor(quotePersistentItem);
        return countRows(row -> isActiveMatch(predicate, (QuotesTableRow) row));
    }

    // Fake rows such as the footer never match
    public static boolean isActiveMatch(Predicate predicate, QuotesTableRow quotesTableRow) {
        return !quotesTableRow.isFake() && predicate.test(quotesTableRow.getItem());
    }

    public List getQuotes(QuotePage page) {
        return page.getRows();
    }

    public void updateFrom(QuotePage page) {
        List rows = getTableRows();
        // The old rows are copied before the live list is cleared, since the view-state lookup
        // below needs them after the clear.
        ArrayList previousRows = rows == null ? new ArrayList() : new ArrayList(rows);
        if (!CommonUtils2.isCollectionEmpty(rows)) {
            rows.clear();
        }
        for (QuotePersistentItem quotePersistentItem : (List<QuotePersistentItem>) getQuotes(page)) {
            QuotesTableRow quotesTableRow = new QuotesTableRow(quotePersistentItem);
            quotesTableRow.setRowListener(this.rowListener);
            // Carry the view state over from the row that showed the same item before
            for (QuotesTableRow previousRow : (List<QuotesTableRow>) previousRows) {
                // The first earlier row with an equal item supplies the view state; if item A sat
                // at index 3 before and is now first, the new row 0 takes A's old state.
                if (StringUtils.areEqual(quotePersistentItem, previousRow.getItem())) {
                    quotesTableRow.setViewState(previousRow.getViewState());
                    break;
                }
            }
            rows.add(quotesTableRow);
        }
        addFooter();
        notifyRowsChanged();
    }

    /**
     * Counts non-fake rows only; three quotes plus the footer give 3.
     */
    public int countActive() {
        int count = 0;
        for (QuotesTableRow row : (List<QuotesTableRow>) getTableRows()) {
            if (!row.isFake()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces the listener on current rows only; rowListener is unchanged, so rows built by a
     * later updateFrom get the constructor's listener.
     */
    public void setListener(QuoteRowListener quoteRowListener) {
        for (QuotesTableRow row : (List<QuotesTableRow>) getTableRows()) {
            row.setRowListener(quoteRowListener);
        }
    }

    public void markDirty() {
        this.dirty = true;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    @Override
    public QuotePage getQuotePage() {
        return this.quotePage;
    }

    /** The rows in the order they are shown. */
    public List<QuotesTableRow> getDisplayRows() {
        return (List<QuotesTableRow>) getDisplayedRows();
    }
}
