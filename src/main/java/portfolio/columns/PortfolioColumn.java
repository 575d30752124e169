package portfolio.columns;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.logging.StringUtils;
import app.model.ColumnItem;

import atws.app.R;
import atws.shared.ui.table.BaseCell;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TableColumn;

import control.Record;

import portfolio.Position;

import resources.StringResources;

/**
 * A value column of the portfolio table: each cell shows one value of the row's position, taken
 * from the position's live record when it has one (getRecordValue) and from the position itself
 * otherwise (getDisplayValue). The header is drawn in the column's title colour.
 */
public abstract class PortfolioColumn extends TableColumn {

    /** The width weight of a portfolio value column, the one of the last price column. */
    public static final int DEFAULT_WIDTH = StringResources.getInteger(R.integer.portfolio_last_width_port);

    private final int titleColor;
    private final int cellViewId;

    /**
     * @param id         the column's key ("p." portfolio, "pp." partitioned portfolio)
     * @param titleColor colour of the header text
     * @param cellViewId id of the text view of the cell
     * @param headers    the header texts
     */
    public PortfolioColumn(String id, int titleColor, int cellViewId, String[] headers) {
        super(id, DEFAULT_WIDTH, Gravity.END, cellViewId, headers);
        this.titleColor = titleColor;
        this.cellViewId = cellViewId;
    }

    public abstract CellHolder createHolder(View root);

    public abstract String getDisplayValue(Position source);

    public abstract String getRecordValue(Record source);

    /** The market data fields that the column shows. */
    public abstract Integer[] getFieldIds();

    @Override
    public ColumnRenderer createCell(View row) {
        return createHolder(row);
    }

    @Override
    public void applyToView(TextView view) {
        super.applyToView(view);
        view.setTextColor(titleColor);
    }

    /** The id of the cell's text view. */
    public int getLayoutId() {
        return cellViewId;
    }

    /** The width weight of the column, that its cells take. */
    public int getColumnIndex() {
        return getWeight();
    }

    /** The layout of the column's cells. */
    public int getTypeId() {
        return getState();
    }

    /**
     * The text of the position: its record's value while the record has one, else the position's
     * own value.
     */
    public String formatValue(Position position) {
        if (position == null) {
            return "";
        }
        Record record = position.getRecord();
        String value = record != null ? getRecordValue(record) : null;
        return StringUtils.notNull(StringUtils.isNotEmpty(value) ? value : getDisplayValue(position));
    }

    public static Position getPositionOf(ColumnItem item) {
        return TableColumn.positionOf(item);
    }

    /**
     * The cell of a row: shows getText of the row's position, coloured by getTextColor.
     */
    public abstract class CellHolder extends BaseCell {
        public final View root;

        public CellHolder(View root, int textViewId, int column) {
            super(root, textViewId, column);
            this.root = root;
        }

        public abstract String getText(Position position);

        @Override
        public String getCellText(ColumnItem row) {
            Position position = getPositionOf(row);
            return position != null ? StringUtils.notNull(getText(position)) : "";
        }

        /** The text that the cell shows for the row. */
        public String getValueText(ColumnItem row) {
            return getCellText(row);
        }

        /** The colour that replaces the computed one, Integer.MAX_VALUE for none. */
        public int getRawValue(ColumnItem item) {
            return getOverrideValue(item);
        }

        public int getValueOrDefault(ColumnItem item, int defaultValue) {
            int value = getRawValue(item);
            return value == Integer.MAX_VALUE ? defaultValue : value;
        }

        public boolean isSortable() {
            return false;
        }

        public Context getContext() {
            return root.getContext();
        }

        /** Styles the bound cell: its text colour. */
        public void applyStyle(ColumnItem item, int rowType) {
            TextView textView = getTextView();
            if (textView != null) {
                textView.setTextColor(getTextColor(item));
            }
        }

        @Override
        public void bindCell(ColumnItem row, int position) {
            bind(position, row);
        }

        public void bind(int row, ColumnItem item) {
            super.bindCell(item, row);
            applyStyle(item, row);
        }
    }
}
