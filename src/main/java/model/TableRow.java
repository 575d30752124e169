package model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.ColumnItem;

/**
 * A row of a table: the data its cells show, the rows shown below it while it is expanded, and
 * whether it is a special row (a header, footer or placeholder) instead of a data row.
 */
public abstract class TableRow extends ColumnItem {
    private final Object rowData;
    private final boolean special;
    private final List<TableRow> subRows = new ArrayList<>();

    public TableRow(Object rowData, boolean special) {
        this.rowData = rowData;
        this.special = special;
    }

    public Object getRowData() {
        return rowData;
    }

    public boolean hasData() {
        return rowData != null;
    }

    public boolean isSpecial() {
        return special;
    }

    public List<TableRow> getSubRows() {
        return Collections.unmodifiableList(subRows);
    }

    public void addSubRow(TableRow row) {
        subRows.add(row);
    }
}
