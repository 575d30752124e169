package atws.shared.ui.table;

import android.view.View;

import app.model.ColumnItem;
import app.model.ContractSource;

import control.MarketDataEntry;
import control.Record;

import resources.StringResources;

/**
 * A market data column: a width weight, the id of the text view of its cells, the market data
 * fields it needs, and cells that show one value of the row's market data entry.
 * <p>
 * The columns built on it name their hooks in several ways. Each group of hook names forms a chain
 * in which every name falls back to the next, so a column that overrides any one of them is heard:
 * field ids (getFieldIds, getFields, getColumnIds, getDefaultIds, getSupportedTypes), cells
 * (createCell, createCellView, createHolder, createCellRenderer), the value of an entry
 * (getValueText, extractValue, formatValue, getRowValue, getCloseValue, getValueString) and the
 * header (getDisplayText, getHeaderText, getHeaderResId).
 */
public abstract class BaseColumn2 extends TableColumn implements FieldIdsProvider {

    /**
     * Width weight of a column that gives none.
     */
    public static final int DEFAULT_WEIGHT = 20;

    public BaseColumn2(String key, int weight, int gravity, int cellViewId, String[] headers) {
        super(key, weight, gravity, cellViewId, headers);
    }

    public BaseColumn2(String key, int weight, int gravity, int cellViewId, String header) {
        super(key, weight, gravity, cellViewId, header);
    }

    public BaseColumn2(int weight, int gravity, int cellViewId, String[] headers) {
        super(weight, gravity, cellViewId, headers);
    }

    /**
     * The market data entry of a row, null for rows without one.
     */
    public static MarketDataEntry getEntry(ColumnItem row) {
        return row instanceof ContractSource ? ((ContractSource) row).getContract() : null;
    }

    /**
     * The record of a row, null for rows whose entry is not a record.
     */
    public static Record recordOf(ColumnItem row) {
        MarketDataEntry entry = getEntry(row);
        return entry instanceof Record ? (Record) entry : null;
    }

    /**
     * Id of the text view in the column's cells.
     */
    public int getCellViewId() {
        return getFlags();
    }

    /**
     * The column's share of the table width, in percent.
     */
    public int getWidthPercent() {
        return getWidth();
    }

    public int getDefaultWidth() {
        return DEFAULT_WEIGHT;
    }

    // ---- market data fields

    @Override
    public Integer[] getFieldIds() {
        return getFields();
    }

    public Integer[] getFields() {
        return getColumnIds();
    }

    public Integer[] getColumnIds() {
        return getDefaultIds();
    }

    public Integer[] getDefaultIds() {
        return getSupportedTypes();
    }

    /**
     * The market data fields the column shows; none unless the column names them.
     */
    public Integer[] getSupportedTypes() {
        return new Integer[0];
    }

    // ---- value

    /**
     * The column's text for a market data entry.
     */
    public String getValueText(MarketDataEntry entry) {
        return extractValue(entry);
    }

    public String extractValue(MarketDataEntry entry) {
        return formatValue(entry);
    }

    public String formatValue(MarketDataEntry entry) {
        return getRowValue(entry);
    }

    public String getRowValue(MarketDataEntry entry) {
        return getCloseValue(entry);
    }

    public String getCloseValue(MarketDataEntry entry) {
        return getValueString(entry);
    }

    /**
     * Empty unless the column reads a value.
     */
    public String getValueString(MarketDataEntry entry) {
        return "";
    }

    // ---- header

    @Override
    public String getDisplayText() {
        return getHeaderText();
    }

    public String getHeaderText() {
        int resId = getHeaderResId();
        return resId != 0 ? StringResources.getString(resId) : getCurrentValue();
    }

    /**
     * String resource of the header, 0 when the header is the column's current value.
     */
    public int getHeaderResId() {
        return 0;
    }

    /**
     * A longer text that tells what the column shows, for the columns chooser.
     */
    public String getDescription() {
        return getTitle();
    }

    /**
     * Whether rows may be sorted by this column.
     */
    public boolean isSortable() {
        return true;
    }

    // ---- cells

    @Override
    public ColumnRenderer createCell(View view) {
        return createCellView(view);
    }

    public ColumnRenderer createCellView(View view) {
        return createHolder(view);
    }

    public ColumnRenderer createHolder(View view) {
        return createCellRenderer(view);
    }

    /**
     * Cells showing getValueText() of the row's entry.
     */
    public ColumnRenderer createCellRenderer(View view) {
        return new TableCellBase(view, getCellViewId(), getWidthPercent()) {
            @Override
            public String getValueText(MarketDataEntry entry) {
                return BaseColumn2.this.getValueText(entry);
            }
        };
    }
}
