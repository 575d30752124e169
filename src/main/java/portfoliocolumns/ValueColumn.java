package portfoliocolumns;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.model.ColumnItem;
import app.rows.PositionRow;
import atws.shared.ui.table.ColumnRenderer;

import portfolio.Position;

/**
 * Portfolio columns that show one text value of the row's position.
 */
public final class ValueColumn {

    private ValueColumn() {
    }

    /**
     * Cell of a value column: the text comes from {@link #getValue(Position)}, the colour from
     * {@link #getValueColor(ColumnItem)}. Integer.MAX_VALUE stands for "no colour of its own". Its text view is
     * the cell's view of the id, else the cell itself (a plain text cell, as BaseCell reads it).
     */
    public abstract static class ValueHolder extends ColumnRenderer {
        public final TextView textView;
        public final int viewId;

        public ValueHolder(View view, int viewId, int width) {
            super(view);
            this.viewId = viewId;
            View found = view.findViewById(viewId);
            textView = found instanceof TextView ? (TextView) found : view instanceof TextView ? (TextView) view : null;
        }

        public abstract String getValue(Position position);

        public Context getContext() {
            return context;
        }

        public static Position positionOf(ColumnItem item) {
            return item instanceof PositionRow ? ((PositionRow) item).getPortfolioItem() : null;
        }

        public String getText(ColumnItem item) {
            Position position = positionOf(item);
            String value = position != null ? getValue(position) : null;
            return value != null ? value : "";
        }

        /**
         * A halted or inactive position is drawn in the default text colour whatever its value;
         * others have no colour of their own.
         */
        public int getOverrideColor(ColumnItem item) {
            Position position = positionOf(item);
            if (position != null && (position.isHalted() || position.isInactive())) {
                return getDefaultCellTextColor();
            }
            return Integer.MAX_VALUE;
        }

        public int getValueColor(ColumnItem item) {
            return getDisplayColor(item, getDefaultCellTextColor());
        }

        public int getDisplayColor(ColumnItem item, int defaultText) {
            int color = getOverrideColor(item);
            return color == Integer.MAX_VALUE ? defaultText : color;
        }

        @Override
        public void bindData(ColumnItem data) {
            if (textView == null) {
                return;
            }
            textView.setText(getText(data));
            textView.setTextColor(getValueColor(data));
        }
    }
}
