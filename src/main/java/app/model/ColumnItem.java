package app.model;

import atws.shared.sydalio.ColumnConfig;
import atws.shared.util.ObjectCallback;

import control.AppType;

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

    public String getColumnTitle(int column, ColumnConfig chooser) {
        // Defaults to the tooltip, so overriding getColumnTooltip changes both.
        return getColumnTooltip(column, chooser);
    }

    public String getColumnTooltip(int column, ColumnConfig chooser) {
        return null;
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
