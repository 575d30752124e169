/*
 * Defines the table column placed at view id COLUMN_1 with the ex-dividend-date header, sharing
 * the dividend cell and header layouts. Its plain TextCellViewHolder cells show a DividendItem's
 * amount text.
 */
package app.dividends;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextCellViewHolder;

import app.model.ColumnItem;

import resources.StringResources;

/**
 * Table header and item columns for "Ex Dividend Date" table column
 */

public final class ExDividendDateColumn extends TableColumn {

    public ExDividendDateColumn() {
        // The header string is resolved once, at construction.
        super("idh.edd", 33, Gravity.START, R.id.COLUMN_1, new String[]{StringResources.getString(R.string.EX_DIVIDEND_DATE)});
        setCellLayout(R.layout.impact_dividend_cell);
        setSortMode(R.layout.impact_dividend_table_header_cell);
    }

    @Override
    public void applyToView(TextView textView) {
        if (textView != null) {
            textView.setText(getDisplayText());
            textView.setGravity(getGravity());
        }
    }

    @Override
    public ColumnRenderer createCell(View view) {
        // Unlike the amount column, no width is passed, so these cells are not fixed-width.
        return new ExDividendDateCellHolder(view);
    }

    public static final class ExDividendDateCellHolder extends TextCellViewHolder {

        public ExDividendDateCellHolder(View view) {
            super(view, R.id.TEXT);
        }

        @Override
        public String buildText(ColumnItem item) {
             // Any item that is not a DividendItem yields null text.
             return item instanceof DividendItem ? ((DividendItem) item).getAmountText() : null;
        }
    }
}
