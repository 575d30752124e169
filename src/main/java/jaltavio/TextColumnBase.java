/*
 * Base for text columns of order rows. Subclasses supply getText, which the column uses for the
 * cell text, for the value returned by getValueFor and for the parsed numeric value. Each cell is
 * a fixed-width text holder that asks for text only when the row has an order, and reapplies the
 * column's gravity after every bind.
 */
package jaltavio;

import android.view.View;
import android.widget.TextView;

import app.model.ColumnItem;
import app.resources.ViewIds;

import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.FieldIdsProvider;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.FixedWidthTextHolder;
import atws.shared.ui.table.RowSelectionListener;
import atws.shared.ui.table.TableColumn;

import utils.NumberUtils;

public abstract class TextColumnBase extends TableColumn implements FieldIdsProvider {

    public TextColumnBase(String title, int width, int gravity, String qualifier) {
        super(title, width, gravity, ViewIds.text_cell, new String[] {qualifier});
        initDefaults(this);
    }

    public abstract String getText(LiveOrderRow row);

    public Object getValue(LiveOrderRow row) {
        return getText(row);
    }

    /**
     * holder must be a LiveOrderRow; its text goes through NumberUtils.parseDouble.
     */
    public Double getNumericValue(ColumnItem holder) {
        return NumberUtils.parseDouble(getText((LiveOrderRow)holder));
    }

    @Override
    public ColumnRenderer createCell(View view) {
        int extraFlags = getExtraFlags();
        return new TextColumnViewHolder(view, extraFlags, getWidth());
    }

    @Override
    public Object getValueFor(ColumnItem row) {
        // Items that are not LiveOrderRow give null.
        Object value = null;
        if (row instanceof LiveOrderRow) {
            LiveOrderRow textRow = (LiveOrderRow)row;
            value = getValue(textRow);
        }
        return value;
    }

    public class TextColumnViewHolder extends FixedWidthTextHolder implements RowSelectionListener {

        public TextColumnViewHolder(View view, int extraFlags, int width) {
            super(view, extraFlags, width);
        }

        @Override
        public void onIndexChanged(int index) {
            // Only a FixedColumnTextView takes the row index as its offset; other text views are
            // left alone.
            TextView view = getTextView();
            if (view instanceof FixedColumnTextView) {
                ((FixedColumnTextView) view).setOffset(index);
            }
        }

        @Override
        public void bindData(ColumnItem holder) {
            super.bindData(holder);
            // Set after the base binding, so the column's gravity is the one that stays.
            getTextView().setGravity(TextColumnBase.this.getGravity());
        }

        @Override
        public String buildText(ColumnItem holder) {
            // Null for rows of another type or rows without an order, so getText only ever sees
            // rows that have an order.
            String text = null;
            if (holder instanceof LiveOrderRow) {
                LiveOrderRow row = (LiveOrderRow)holder;
                if (row.getOrder() != null) {
                    text = TextColumnBase.this.getText(row);
                }
            }
            return text;
        }
    }
}
