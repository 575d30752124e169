package cymerex;

import android.view.View;

import app.model.ColumnItem;
import atws.shared.ui.table.ColumnRenderer;

/**
 * Cells of the portfolio tables (partitioned and plain).
 */
public final class CymeRexColumns {

    private CymeRexColumns() {
    }

    /**
     * Base of a cell that renders a whole row; it remembers the kind of row it was last bound to.
     */
    public abstract static class CellHolder extends ColumnRenderer {
        public final View rowView;
        private String rowType;

        public CellHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
        }

        /**
         * The kind (class) of the row last bound, null before the first bind.
         */
        public String getRowType() {
            return rowType;
        }

        @Override
        public void bindData(ColumnItem row) {
            rowType = row != null ? row.getClass().getSimpleName() : null;
        }
    }
}
