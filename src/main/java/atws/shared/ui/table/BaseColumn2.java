package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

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
        return mktDataFields();
    }

    public Integer[] mktDataFields() {
        return fieldIds();
    }

    public Integer[] fieldIds() {
        return getRequiredTags();
    }

    public Integer[] getRequiredTags() {
        return getSortFields();
    }

    public Integer[] getSortFields() {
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
        return valueText(entry);
    }

    public String valueText(MarketDataEntry entry) {
        return getValue(entry);
    }

    public String getValue(MarketDataEntry entry) {
        return getCellValue(entry);
    }

    public String getCellValue(MarketDataEntry entry) {
        String value = getDisplayValue(entry);
        return value != null ? value : "";
    }

    public String getDisplayValue(MarketDataEntry entry) {
        return "";
    }

    // ---- header

    @Override
    public String getDisplayText() {
        return getHeaderText();
    }

    public String headerText() {
        return getHeaderText();
    }

    /**
     * Shows the column's header text in the header view, with the column's gravity.
     */
    public void bindHeader(TextView view) {
        applyToView(view);
    }

    public int gravity() {
        return getGravity();
    }

    /**
     * Whether a tap on the header switches the column to its next value.
     */
    public boolean isSwitchable() {
        return hasMultipleValues();
    }

    public int selectedHeaderIndex() {
        return getSelectedIndex();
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

    /**
     * The layout of the column's cells: the cell layout set on the column.
     */
    public int getLayoutId() {
        return getState();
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
        return createRenderer(view);
    }

    /**
     * The third argument of the cells the column builds.
     */
    public int cellMode() {
        return getWidthPercent();
    }

    public ColumnRenderer createRenderer(View view) {
        return new TableCellBase(view, getCellViewId(), cellMode()) {
            @Override
            public String getValueText(MarketDataEntry entry) {
                return BaseColumn2.this.getValueText(entry);
            }
        };
    }

    // ---- the header, side and layouts under the names the option chain columns use

    @Override
    public void applyToView(TextView view) {
        fillView(view);
    }

    public void fillView(TextView view) {
        setupHeaderView(view);
    }

    public void setupHeaderView(TextView view) {
        super.applyToView(view);
    }

    /**
     * The side a two-valued price column shows (buy 0, sell 1): the index of its current header
     * value.
     */
    public int side() {
        return getSelectedIndex();
    }

    public String headerLabel() {
        return getCurrentValue();
    }

    public int columnGravity() {
        return getGravity();
    }

    public int columnIndex() {
        return cellMode();
    }

    public int getTextId() {
        return cellMode();
    }

    public int getCellRowLayout() {
        return getState();
    }

    public void setCellRowLayout(int layoutId) {
        setCellLayout(layoutId);
    }

    public int getCellLayout() {
        return getState();
    }

    public int getHeaderCellRowLayout() {
        return getSortMode();
    }

    public void setHeaderCellRowLayout(int layoutId) {
        setHeaderLayout(layoutId);
    }

    public int getHeaderLayout() {
        return getSortMode();
    }
}
