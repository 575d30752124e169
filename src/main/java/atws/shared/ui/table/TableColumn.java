package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.logging.StringUtils;
import data.KeyValueCodec;
import app.model.ColumnItem;
import app.rows.BaseRowItem;
import app.rows.PositionRow;
import control.Record;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import align.Alignment;

import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;

import column.WebAppColumnsDescriptorWrapper;

import java.util.ArrayList;

import portfolio.Position;

/**
 *
 *  Multiple choice list column.
 *
 */
public abstract class TableColumn implements FieldIdsProvider {

    public interface WidthProvider{
        int getColumnSpan();
    }
    
    public final String key;
    public final int prefId;
    public int width = 0;
    public int gravity;
    public ArrayList values;
    public int selectedIndex;
    public Alignment colorRule;
    /**
     * -1 means inactive, because isActive needs a state above 0.
     */
    public int state = -1;
    public int extraFlags = -1;
    public final int flags;
    public int sortMode;

    /**
     * Default column: width 100, start gravity, flags -1, and a single empty value.
     */
    public TableColumn() {
        this(100, Gravity.START, -1, "");
    }

    public TableColumn(String key, int width, int gravity, final int flags, String... values) {
        this(key, -1, width, gravity, flags, values);
    }

    /**
     * A column whose cells start at the start side.
     */
    public TableColumn(String key, int width, final int flags, String... values) {
        this(key, -1, width, Gravity.START, flags, values);
    }

    public TableColumn(int width, int gravity, final int flags, String... values) {
        this(-1, width, gravity, flags, values);
    }

    public TableColumn(final int prefId, int width, int gravity, final int flags, String... values) {
        // Columns built without a key get "no", and since equals compares keys only, all of them
        // are equal to each other.
        this("no", prefId, width, gravity, flags, values);
    }

    public TableColumn(String key, final int prefId, int width, int gravity, final int flags, String... values) {
        this.key = key;
        this.flags = flags;
        // values must be set before setSelectedIndex below, which compares the index against
        // values.size().
        setValues(values);
        this.width = width;
        this.gravity = gravity;
        this.prefId = prefId;
        sortMode = LayoutIds.default_sort;
        // prefId is assigned above because loadSavedIndex reads the field. The loaded index is
        // written straight back through saveIndex. A saved 5 with 3 values is rejected, so
        // selectedIndex stays 0.
        setSelectedIndex(loadSavedIndex(prefId));
    }

    public static TableColumn initDefaults(TableColumn col) {
        col.setState(LayoutIds.default_state);
        col.setExtraFlags(ViewIds.column_value);
        return col;
    }
    
    /**
     * Sets state, extra flags and color rule, and keeps the constructor's sortMode.
     * withSortDefaults also resets the sort mode.
     */
    public static TableColumn withDefaults(TableColumn col, Alignment alignment) {
        initDefaults(col);
        col.setColorRule(alignment);
        return col;
    }

    public static TableColumn initSortDefaults(TableColumn col) {
        col.setState(LayoutIds.default_state);
        col.setExtraFlags(ViewIds.column_value);
        col.setSortMode(LayoutIds.default_sort);
        return col;
    }

    public static TableColumn withSortDefaults(TableColumn col, Alignment alignment) {
        initSortDefaults(col);
        col.setColorRule(alignment);
        return col;
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    /**
     * The layout of the column's cells; a column with a cell layout is active.
     */
    public void setCellLayout(int layoutId) {
        setState(layoutId);
    }

    public void setLayoutId(int layoutId) {
        setCellLayout(layoutId);
    }

    public void setLayoutRes(int layoutId) {
        setCellLayout(layoutId);
    }

    public void setHeaderLayoutRes(int layoutId) {
        setHeaderLayout(layoutId);
    }

    /**
     * The layout of the column's header cell.
     */
    public void setHeaderLayout(int layoutId) {
        setSortMode(layoutId);
    }

    public ColumnRenderer createView(View row, boolean statSelected) {
        return createCell(row);
    }

    /**
     * The cell renderer of a row: by default the column's renderer (createRenderer), which is its
     * view holder; a view holder is given this column, whose texts it shows.
     */
    public ColumnRenderer createCell(View row) {
        ColumnRenderer renderer = createRenderer(row);
        if (renderer instanceof ViewHolder) {
            ((ViewHolder) renderer).ownerColumn = this;
        }
        return renderer;
    }

    public ColumnRenderer createRenderer(View row) {
        return createViewHolder(row);
    }

    /** The view holder of a cell; columns that draw their cells otherwise return null. */
    public ColumnRenderer createViewHolder(View row) {
        return createCellHolder(row);
    }

    public ColumnRenderer createCellHolder(View row) {
        return null;
    }
    
    public int defaultFlag() {
        return ViewIds.column_value;
    }
    
    public int getOffset() {
        return 0;
    }

    /** returns text key */
    public String getHeaderName() {
        return getKey();
    }

    /**
     * Returns true if this column is active and has a color rule.
     */
    public boolean isEditable() {
        return isActive() && colorRule != null;
    }
    
    public int getFlags() {
        return flags;
    }

    /**
     * Id of the view that shows the column's value in its cells (the flags given at construction).
     */
    public int getViewId() {
        return flags;
    }
    
    public boolean isCustom() {
        return false;
    }
    
    public boolean isVisible() {
        return true;
    }
 
    public boolean isActive() {
        return state > 0;
    }
    
    /** Reads the saved index for prefId from the settings, 0 when none is saved */
    public final int loadSavedIndex(int index) {
        if (prefId != -1) {
            String settings = ConfigStorage.instance.getColumnSettings();
            String selected = StringUtils.isNotEmpty(settings) ? KeyValueCodec.get(settings, String.valueOf(prefId)) : null;
            if (StringUtils.isNotEmpty(selected)) {
                try {
                    return Integer.parseInt(selected);
                } catch (NumberFormatException ne) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public void setValues(String... values) {
        this.values = new ArrayList(values.length);
        for (String value :values) {
            this.values.add(value);
        }
    }

    public void applyToView(TextView view) {
        setupHeader(view);
    }

    public void setupHeader(TextView view) {
        bindText(view);
    }

    /** Shows the column's title in its header view. */
    public void bindText(TextView view) {
        if(view != null) {
            // toUpperCase() uses the default locale, so the header text can differ between device
            // languages.
            view.setText(getDisplayText().toUpperCase());
            view.setGravity(getGravity());
        }
    }

    public String getDisplayText() {
        return getCurrentValue();
    }

    /** The header's text: the current value, as the header shows it. */
    public String headerTitle() {
        return getCurrentValue();
    }

    public int headerGravity() {
        return getGravity();
    }

    public String headerText() {
        return headerTitle();
    }

    public String getHeaderText() {
        return headerText();
    }

    public int columnGravity() {
        return headerGravity();
    }

    public int cellGravity() {
        return getGravity();
    }

    public int columnId() {
        return getViewId();
    }

    public int columnWidth() {
        return getWidth();
    }

    /** The index of the value the column shows now. */
    public int selectedIndex() {
        return selectedIndex;
    }

    /** Whether the rows can be sorted by this column. */
    public boolean isSortable() {
        return false;
    }

    /** The text of a record row in this column; none by default. */
    public String recordText(Record record) {
        return getRecordText(record);
    }

    public String getRecordText(Record record) {
        return null;
    }

    /** The text of a position row in this column; none by default. */
    public String positionText(Position position) {
        return getPositionText(position);
    }

    public String getPositionText(Position position) {
        return getValueText(position);
    }

    public String getValueText(Position position) {
        return null;
    }

    /** The market data fields that the column's cells show. */
    public Integer[] mktDataFields() {
        return getSortKeys();
    }

    public Integer[] getSortKeys() {
        return new Integer[0];
    }

    @Override
    public Integer[] getFieldIds() {
        return mktDataFields();
    }

    public Alignment getColorRule() {
        return colorRule;
    }
    
    public void setColorRule(Alignment colorRule) {
        this.colorRule = colorRule;
    }

    public void setAlignment(Alignment alignment) {
        setColorRule(alignment);
    }

    public Alignment getAlignment() {
        return getColorRule();
    }

    public final void saveIndex() {
        if (prefId != -1) {
            String settings = ConfigStorage.instance.getColumnSettings();
            // Stored in the shared column settings string under String.valueOf(prefId), the same
            // key that loadSavedIndex reads.
            settings = KeyValueCodec.put(settings, String.valueOf(prefId), String.valueOf(selectedIndex));
            ConfigStorage.instance.setColumnSettings(settings);
        }
    }
    
    public void setSelectedIndex(int index) {
        // An index at or past the end is ignored and the previous one kept. The index is saved in
        // either case.
        selectedIndex = index >= values.size() ? selectedIndex : index;
        saveIndex();
    }
    
    public void selectNext() {
        // Wraps to 0 after the last value. With 3 values, index 2 goes to 0. With a single value
        // it always stays 0.
        selectedIndex = (selectedIndex >= (values.size() - 1)) ? 0 : ++selectedIndex;
        saveIndex();
    }
    
    /**
     * If no value matches, the selection is unchanged. Unlike setSelectedIndex and selectNext,
     * this does not save the index.
     */
    public void selectValue(String value) {
        for (int i = 0; i < values.size(); i++) {
            if (((String) values.get(i)).equals(value)) {
                selectedIndex = i;
                break;
            }
        }
    }
    
    public boolean hasMultipleValues() {
        return values.size() > 1;
    }
    
    public String getCurrentValue() {
        // An index out of range gives "" rather than throwing.
        if (selectedIndex >= values.size()) return "";
        return (String) values.get(selectedIndex);
    }
    
    public ArrayList getValues() {
        return values;
    }
    
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * The column's share of the table width, in percent.
     */
    public int getWeight() {
        return width;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof TableColumn) {
            TableColumn other = (TableColumn) o;
            // Columns with the same key are equal whatever their prefId, values or selection.
            return StringUtils.safeEquals(key, other.key);
        } else {
            return false;
        }
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity2(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public int hashCode() {
        int result = 0;
        if (StringUtils.isNotEmpty(key)) result += key.hashCode();
        return result;
    }
    
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
    
    public int getExtraFlags() {
        return extraFlags;
    }

    /**
     * The id of the text view in the column's cells (the extra flags), under the names the trade
     * and related-position columns use.
     */
    public void setTextViewId(int viewId) {
        setExtraFlags(viewId);
    }

    public int getColumnIndex() {
        return getExtraFlags();
    }

    public int getPosition() {
        return getExtraFlags();
    }

    public int getColumnWeight() {
        return getWidth();
    }

    public void setExtraFlags(int flags) {
        this.extraFlags = flags;
    }

    public String getKey() {
        return key;
    }
    
    public String getTitle() {
        return getCurrentValue();
    }

    /**
     * A longer text that tells what the column shows, for the columns chooser.
     */
    public String getDescription() {
        return getTitle();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    /**
     * Sets the index with no bounds check and no save.
     */
    public void setIndex(int index) {
        this.selectedIndex = index;
    }

    /** Construct column name from descriptor if present, otherwise return null */
    public String getWrapperTitle() {
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
        if(wrapper == null) return null;
    
        WebAppColumnsDescriptorWrapper.ColumnDescriptor column  = wrapper.getDescriptors().get(getKey());
        return column != null ? column.getName() : null;
    }

    /**
     * Returns the key name
     */
    public String getKeyName() {
        return getKey();
    }

    /** Calculate column value for given record */
    public Object getValueFor(ColumnItem mdeItem) {
        return null;
    }

    public int getSortMode() {
        return sortMode;
    }

    /**
     * A column with several values shows the next one when one of its cells is tapped.
     */
    public boolean isClickable() {
        return hasMultipleValues();
    }

    /**
     * Moves a column with several values to its next value.
     */
    public void refresh() {
        if (hasMultipleValues()) {
            selectNext();
        }
    }

    /**
     * Shows the value at that index, when the column has one.
     */
    public void setMode(int index) {
        setSelectedIndex(index);
    }

    /**
     * What the column's cells show: its key and the index of its shown value.
     */
    public String getStateKey() {
        return getKey() + "#" + selectedIndex;
    }

    /**
     * The position of a portfolio row, null for other rows.
     */
    public static Position positionOf(ColumnItem row) {
        return row instanceof BaseRowItem ? ((BaseRowItem) row).getPortfolioItem() : null;
    }

    public static Position getPosition(ColumnItem row) {
        return positionOf(row);
    }

    /**
     * A cell of a column that shows the text of its row: a position's text (textForPosition) or a
     * record's text (recordText of the column that made the cell).
     */
    public static class ViewHolder extends BaseCell {

        /** The column that made the cell; set by createCell. */
        public TableColumn ownerColumn;

        public ViewHolder(View rowView, int textViewId, int columnId) {
            super(rowView, textViewId, columnId);
        }

        public String textForPosition(Position position) {
            return ownerColumn != null && position != null ? ownerColumn.positionText(position) : null;
        }

        @Override
        public String getCellText(ColumnItem row) {
            Position position = positionOf(row);
            if (position != null) {
                return StringUtils.notNull(textForPosition(position));
            }
            Record record = BaseColumn2.recordOf(row);
            return ownerColumn != null && record != null ? StringUtils.notNull(ownerColumn.recordText(record)) : "";
        }

        public TextView textView() {
            return getTextView();
        }

        @Override
        public void bindRow(int rowIndex, ColumnItem row) {
            bind(rowIndex, row);
        }

        public void bind(int position, ColumnItem row) {
            bindCell(row, position);
        }

        public int getCellStyle(ColumnItem row) {
            return getCellAlignment(row);
        }

        public int getTextColor(ColumnItem row, int style) {
            return getTextColor(row);
        }
    }

    /**
     * A view holder whose position text comes from getText, with the colour and market data
     * helpers of the portfolio cells.
     */
    public static class CellHolder extends ViewHolder {

        public CellHolder(View rowView, int textViewId, int columnId) {
            super(rowView, textViewId, columnId);
        }

        public String getText(Position position) {
            return super.textForPosition(position);
        }

        @Override
        public String textForPosition(Position position) {
            return getText(position);
        }

        public String getRowText(ColumnItem row) {
            return getCellText(row);
        }

        public String cellText(ColumnItem row) {
            return getCellText(row);
        }

        /** The show mode of the row's market data (BaseUIUtil.SHOW_MODE_*). */
        public int getMarketDataStatus(ColumnItem row) {
            Record record = BaseColumn2.recordOf(row);
            return record != null ? BaseUIUtil.getMktDataShowModeForRecord(record, null, false) : BaseUIUtil.SHOW_MODE_REALTIME;
        }

        /** A colour that replaces the one the text would get; Integer.MAX_VALUE means none. */
        public int getTextColorFor(ColumnItem row, String text) {
            return getOverrideValue(row);
        }

        public int getRowTextColor(ColumnItem row) {
            return getOverrideValue(row);
        }

        /** The cell text colour of the theme. */
        public int baseTextColor() {
            return getThemeTextColor();
        }

        public int defaultColor() {
            return baseTextColor();
        }

        @Override
        public void setOnClickListener(View.OnClickListener listener) {
            setClickListener(listener);
        }

        public void setClickListener(View.OnClickListener listener) {
        }
    }

    /**
     * A text cell of a portfolio column: it shows the text of the row's position.
     */
    public abstract static class Cell extends BaseCell {

        public Cell(View view, int textViewId, int alignment) {
            super(view, textViewId, alignment);
        }

        /**
         * The cell text of a position.
         */
        public abstract String getDisplayText(Position position);

        @Override
        public String getCellText(ColumnItem row) {
            Position position = positionOf(row);
            return position == null ? "" : StringUtils.notNull(getDisplayText(position));
        }
    }
}
