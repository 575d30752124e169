/*
 * Defines a table column whose cells each hold a checkbox tied to a ColumnItem. The column creates
 * a SelectCellHolder for each cell view. bindData stores the row's item and sets the box from it,
 * and toggling the box writes the new state back through the item's setCheckedAndNotify.
 */
package app.ui.select;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TableColumn;

import app.model.ColumnItem;

/**
 * SelectColumn table column provides a checkbox for selecting values of the table.
 */
public final class SelectColumn extends TableColumn {

    public SelectColumn(String columnTag, int textId) {
        super(columnTag, textId, Gravity.CENTER, R.id.COLUMN_0, new String[]{""});

        setState(R.layout.select_column);
        setSortMode(R.layout.table_header_cell);
    }

    @Override
    public void applyToView(TextView view) {
        // A null view is ignored.
        if (view != null) {
            view.setText(getDisplayText());
            view.setGravity(getGravity());
        }
    }

    @Override
    public ColumnRenderer createCell(View cell) {
        return new SelectCellHolder(cell);
    }

    static public final class SelectCellHolder extends ColumnRenderer {

        public SelectCellHolder(View cell) {
            super(cell);
            CheckBox cb = null;
            // If the cell or its selection view is missing, checkBox stays null, no listener is
            // attached, and bindData skips the box.
            if (cell != null) {
                cb = cell.findViewById(R.id.selection);
                if (cb != null) {
                    checkBox = cb;
                    // The listener reads holder.item when the box is toggled, so it follows
                    // whatever bindData last stored.
                    cb.setOnCheckedChangeListener((b, isChecked) -> onCheckedChanged(this, b, isChecked));
                }
            }
        }

        static public final void onCheckedChanged(final SelectCellHolder holder, CompoundButton b, boolean isChecked) {
            ColumnItem i = holder.item;
            if (i != null) {
                i.setCheckedAndNotify(isChecked);
            }
        }

        @Override
        public void bindData(ColumnItem data) {
            item = data;
            CheckBox cb = checkBox;
            if (cb != null) {
                // A null item unchecks the box, and because item is then null, later toggles are
                // ignored.
                cb.setChecked(data != null ? data.isChecked() : false);
            }
        }

        public ColumnItem item;
        public CheckBox checkBox;
    }

}
