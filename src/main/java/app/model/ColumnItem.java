package app.model;

import atws.shared.ui.table.TableColumn;
import atws.shared.util.ObjectCallback;

import control.AppType;

import java.util.Collections;
import java.util.List;

import sorting.SortOrder;

public abstract class ColumnItem {
    public String name;
    public boolean checked;
    public boolean selectable = false;
    public boolean expanded = false;
    public SortOrder filter;
    public ObjectCallback listener;

    public boolean isSelectable() {
        return selectable;
    }

    public void setExpanded(boolean b) {
        expanded = b;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isEnabled() {
        // Disabled in the impact app and for editable items. OrderRow overrides this with contract
        // checks.
        return !AppType.impact() && !isEditable();
    }

    public boolean isEditable() {
        return false;
    }

    public String getTitleKey() {
        return null;
    }

    public List getChildren() {
        return null;
    }

    public SortOrder getFilter() {
        return filter;
    }

    public String getColumnTitle(int column, TableColumn chooser) {
        // Defaults to the tooltip, so overriding getColumnTooltip changes both.
        return getColumnTooltip(column, chooser);
    }

    public String getColumnTooltip(int column, TableColumn chooser) {
        return getColumnValue(column, chooser);
    }

    /**
     * The text of a field of the row (by its field id) for the column; null when the row has none.
     * The title, tooltip and name of a column default to it, so a row overrides the one it knows.
     */
    public String getColumnValue(int fieldId, TableColumn column) {
        return getColumnName(fieldId, column);
    }

    public String getColumnName(int index, TableColumn column) {
        return null;
    }

    public String getFieldValue(int fieldId, TableColumn column) {
        return getColumnTitle(fieldId, column);
    }

    /** The short name of a column of the row (ColumnNameProvider). */
    public String getShortName(int column, TableColumn group) {
        return getColumnTitle(column, group);
    }

    /** The long name of a column of the row (ColumnNameProvider). */
    public String getLongName(int column, TableColumn group) {
        return getColumnTooltip(column, group);
    }

    /**
     * The data attached to the row while it is expanded (its chart cell), see getFilter.
     */
    public SortOrder getRowData() {
        return filter;
    }

    public boolean hasData() {
        return getRowData() != null;
    }

    /**
     * The rows shown below this one while it is expanded: its children, empty when it has none.
     */
    public List getSubRows() {
        List children = getChildren();
        return children != null ? children : Collections.emptyList();
    }

    /**
     * A row that is not a data row (a header, footer or placeholder); a tap on it is not handled
     * as a tap on a data row.
     */
    public boolean isSpecial() {
        return isPlaceholder();
    }

    /**
     * A row that only holds the place of rows still to come.
     */
    public boolean isPlaceholder() {
        return false;
    }

    public Object getExtraData() {
        return null;
    }

    public Object getPayload2() {
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Does not notify. Use setCheckedAndNotify to reach the listener.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setCheckedAndNotify(boolean checked) {
        setChecked(checked);
        // Reads the field once, so the null check and the call see the same listener. It receives
        // the new checked value.
        ObjectCallback listener = this.listener;
        if (listener != null) {
            listener.onResult(checked);
        }
    }

    public void setFilter(SortOrder sortOrder) {
        filter = sortOrder;
    }

    public void setListener(ObjectCallback listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isReadOnly() {
        return false;
    }
}
