/*
 * A row factory whose renderer binds nothing, used for rows that show only their inflated view.
 */
package atws.shared.ui.table;

import android.view.View;

import app.model.ColumnItem;

public class EmptyRowFactory extends TableColumn {
    @Override
    public ColumnRenderer createCell(final View row) {
        return new EmptyViewHolder(row);
    }

    public static class EmptyViewHolder extends ColumnRenderer {
        public EmptyViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindData(ColumnItem row) {
        }
    }

}
