package app.sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import utils.LongSeries;

/**
 * Orders rows the way they stood in the list it was given, so a sort that finds two rows equal,
 * or has no column to sort by, keeps their order. Rows not in the list go last.
 */
public class RowSorter implements Comparator<LongSeries> {

    public List rows = new ArrayList();

    public void setRows(List rows) {
        this.rows = rows != null ? rows : new ArrayList();
    }

    @Override
    public int compare(LongSeries a, LongSeries b) {
        return Integer.compare(indexOf(a), indexOf(b));
    }

    private int indexOf(Object row) {
        int index = rows.indexOf(row);
        return index < 0 ? Integer.MAX_VALUE : index;
    }
}
