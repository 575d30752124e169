package columns;

import android.view.View;

import app.model.ColumnItem;

import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.FieldIdsProvider;

import control.Record;

import portfolio.Position;

/**
 * A value column of a portfolio table: each cell shows one value of the row's position, taken
 * from the position's live record when it has one (getRecordValue) and from the position itself
 * otherwise (getPositionValue).
 */
public abstract class TableColumn extends atws.shared.ui.table.TableColumn implements FieldIdsProvider {

    private final int cellResId;

    public TableColumn(String key, int width, int cellResId, String... headers) {
        super(key, width, cellResId, headers);
        this.cellResId = cellResId;
    }

    public abstract String getRecordValue(Record record);

    public abstract String getPositionValue(Position position);

    public abstract ColumnRenderer createViewHolder(View view);

    @Override
    public ColumnRenderer createCell(View row) {
        return createViewHolder(row);
    }

    /** The market data fields that the column shows. */
    public Integer[] getMarketDataFields() {
        return getSupportedTypes();
    }

    public Integer[] getSupportedTypes() {
        return new Integer[0];
    }

    @Override
    public Integer[] getFieldIds() {
        return getMarketDataFields();
    }

    /** The id of the text view of the column's cells. */
    public int getCellResId() {
        return cellResId;
    }

    public String getColumnId() {
        return getKey();
    }

    /** The text of the position: its record's value while it has one, else the position's own. */
    public String formatPositionValue(Position position) {
        if (position == null) {
            return "";
        }
        Record record = position.getRecord();
        String value = record != null ? getRecordValue(record) : null;
        if (value == null || value.isEmpty()) {
            value = getPositionValue(position);
        }
        return value != null ? value : "";
    }

    public String getCellText(Position position) {
        return formatPositionValue(position);
    }

    /** The text of the row's value, that the decimal points of the column are lined up by. */
    public String getDecimalDigits(ColumnItem item) {
        return formatPositionValue(positionOf(item));
    }
}
