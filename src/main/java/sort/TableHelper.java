package sort;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.model.ColumnItem;

import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableEventListener;

/**
 * The sort of a table: the column it is sorted by and the direction (sort type 1 ascending, -1
 * descending, 0 not sorted). Rows are compared by the values the column gives for them; rows the
 * column finds equal keep their order. Without a sort the rows that have a manual order (RowItem)
 * stand in that order. Tapping a header cycles its column through ascending, descending and
 * unsorted.
 */
public class TableHelper {

    /** A row the user can put in order by hand. */
    public interface RowItem {
        int getSortOrder();

        void setSortOrder(int sortOrder);
    }

    public static final String ARROW_UP = " \u25b2";
    public static final String ARROW_DOWN = " \u25bc";

    public final Context context;
    public final TableEventListener listener;
    /** A table of combo spreads, whose rows come in legs that must stay together. */
    public final boolean comboSpread;
    public TableColumn sortColumn;
    public int sortType;

    public TableHelper(Context context, TableEventListener listener) {
        this(context, listener, false);
    }

    public TableHelper(Context context, TableEventListener listener, boolean comboSpread) {
        this.context = context;
        this.listener = listener;
        this.comboSpread = comboSpread;
    }

    public String getName() {
        return getClass().getSimpleName() + "[" + (sortColumn != null ? sortColumn.getKey() : "-") + " " + sortType + "]";
    }

    public TableColumn getSortColumn() {
        return sortColumn;
    }

    /** The keys of the columns the rows are sorted by: the sort column's, none without one. */
    public List getSortColumnKeys() {
        List keys = new ArrayList();
        if (sortColumn != null) {
            keys.add(sortColumn.getKey());
        }
        return keys;
    }

    /** The market-data fields the sort reads: those of the sort column, none without one. */
    public Set<Integer> requiredTags() {
        Set<Integer> tags = new LinkedHashSet<>();
        if (sortColumn != null && sortColumn.mktDataFields() != null) {
            tags.addAll(Arrays.asList(sortColumn.mktDataFields()));
        }
        return tags;
    }

    public boolean hasSortColumn() {
        return sortColumn != null;
    }

    public int getSortType() {
        return sortType;
    }

    /**
     * Sorting is on while a column is chosen with a direction; a combo spread table keeps its legs
     * in the order the server sent.
     */
    public boolean isSortingEnabled() {
        return sortColumn != null && sortType != 0 && !comboSpread;
    }

    /**
     * Sets the sort; a null direction means ascending. With notify the owner redraws.
     */
    public void setSortColumn(TableColumn column, Boolean ascending, boolean notify) {
        sortColumn = column;
        sortType = column == null ? 0 : (ascending == null || ascending) ? 1 : -1;
        if (notify && listener != null) {
            listener.onDataChanged();
        }
    }

    /** A tap on a header: ascending first, then descending, then no sort. */
    public void onColumnClicked(TableColumn column) {
        if (column != sortColumn) {
            setSortColumn(column, true, true);
        } else if (sortType == 1) {
            setSortColumn(column, false, true);
        } else {
            setSortColumn(null, null, true);
        }
    }

    /** The rows in display order, a new list. */
    public List sortRows(List rows) {
        return applySort(rows);
    }

    public List applySort(List rows) {
        if (isSortingEnabled()) {
            final int type = sortType;
            return applySort(rows, new Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    return compareItems(type, a instanceof ColumnItem ? (ColumnItem) a : null, b instanceof ColumnItem ? (ColumnItem) b : null);
                }
            });
        }
        return applySort(rows, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                if (a instanceof RowItem && b instanceof RowItem) {
                    return Integer.compare(((RowItem) a).getSortOrder(), ((RowItem) b).getSortOrder());
                }
                return 0;
            }
        });
    }

    /** A sorted copy; the sort is stable. */
    public List applySort(List rows, Comparator comparator) {
        List sorted = new ArrayList(rows);
        Collections.sort(sorted, comparator);
        return sorted;
    }

    /**
     * Compares the values of the sort column; values of one comparable kind by their order, others
     * by their text. Missing values go last whatever the direction.
     */
    public int compareItems(int sortType, ColumnItem a, ColumnItem b) {
        TableColumn column = sortColumn;
        if (column == null) {
            return 0;
        }
        Object va = a != null ? column.getValueFor(a) : null;
        Object vb = b != null ? column.getValueFor(b) : null;
        if (va == null || vb == null) {
            return va == null ? (vb == null ? 0 : 1) : -1;
        }
        int result;
        if (va instanceof Comparable && va.getClass().isInstance(vb)) {
            result = ((Comparable) va).compareTo(vb);
        } else {
            result = String.valueOf(va).compareToIgnoreCase(String.valueOf(vb));
        }
        return sortType < 0 ? -result : result;
    }

    /**
     * Ends the sort; the rows keep the order they are shown in as their manual order.
     */
    public void clearSort(List rows) {
        setSortColumn(null, null, false);
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                Object row = rows.get(i);
                if (row instanceof RowItem) {
                    ((RowItem) row).setSortOrder(i);
                }
            }
        }
    }

    /** The header text of the sort column carries an arrow of the direction. */
    public void bindHeaderCell(TextView cell, TableColumn column) {
        String text = column.getDisplayText();
        if (text == null) {
            text = "";
        }
        if (column == sortColumn && sortType != 0) {
            text += sortType > 0 ? ARROW_UP : ARROW_DOWN;
        }
        cell.setText(text);
        cell.setOnClickListener(v -> onColumnClicked(column));
    }
}
