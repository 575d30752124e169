/*
 * Represents one contract-details section in an editable table of sections. It is keyed by the
 * section id and shows the section caption. A selection change is kept only for sections that can
 * be removed.
 */
package atws.activity.contractdetails2;

import atws.shared.persistent.CdSectionWrapperId;

import app.model.ListItem;

import app.table2.KeyedRow;

public class CdSectionEditorTableRow extends ListItem implements KeyedRow {
    public boolean selected;
    public CdSectionWrapperId subscription;

    public CdSectionEditorTableRow(final CdSectionWrapperId sub, boolean selected) {
        subscription = sub;
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // On a row that is not editable this call does nothing, so fixed sections keep the
        // selection given in the constructor.
        if (isEditable2()) {
            this.selected = selected;
        }
    }

    @Override
    public String getKey() {
        // A row without a section gets the key "*", and its display name is empty.
        return subscription == null ? "*" : subscription.getId();
    }

    public String getDisplayName() {
        return subscription == null ? "" : subscription.getCaption();
    }

    public boolean isSelected2() {
        return selected;
    }

    public CdSectionWrapperId getSubscription() {
        return subscription;
    }

    public boolean isEditable2() {
        // A row without a section is not editable.
        return subscription != null && subscription.isRemovable();
    }

    @Override
    public String toString() {
        return "CdSectionEditorTableRow[" + getDisplayName() + "]";
        
    }

}
