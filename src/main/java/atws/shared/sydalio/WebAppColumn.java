package atws.shared.sydalio;

import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.logging.StringUtils;
import app.model.ColumnItem;
import app.resources.ViewIds;
import atws.shared.ui.table.BaseColumn2;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.TableColumn;
import column.WebAppColumnsDescriptorWrapper;
import column.WebAppColumnsDescriptorWrapper.ColumnDescriptor;
import column.WebAppColumnsDescriptorWrapper.FieldDescriptor;
import zalbevio.PortfolioSorting;

/**
 * A table column described by the web app's columns descriptor: its id is the descriptor's column
 * id, and its cells show the row's value for the column's first market data field.
 */
public class WebAppColumn<T> extends BaseColumn2 {

    /** Width settings count in thirtieths of the default width: 45 gives one and a half. */
    private static final int WIDTH_SETTING_UNIT = 30;

    private final LayoutType m_layoutType;

    public WebAppColumn(String columnId, LayoutType layoutType) {
        super(columnId, weightOf(WebAppColumnsDescriptorWrapper.byId(columnId)), gravityOf(WebAppColumnsDescriptorWrapper.byId(columnId)),
                ViewIds.default_cell, titleOf(columnId));
        m_layoutType = layoutType;
        TableColumn.initDefaults(this);
    }

    private static int weightOf(ColumnDescriptor descriptor) {
        Integer setting = descriptor != null ? parseColumnWidth(descriptor.columnWidthSetting()) : null;
        return setting == null ? DEFAULT_WEIGHT : DEFAULT_WEIGHT * setting / WIDTH_SETTING_UNIT;
    }

    private static int gravityOf(ColumnDescriptor descriptor) {
        return descriptor != null ? descriptor.gravity() : Gravity.START | Gravity.CENTER_VERTICAL;
    }

    private static String titleOf(String columnId) {
        ColumnDescriptor descriptor = WebAppColumnsDescriptorWrapper.byId(columnId);
        return descriptor != null ? descriptor.displayName() : columnId;
    }

    /**
     * The descriptor's width setting as a number (the digits it holds), null when the column has
     * the default width.
     */
    public static Integer parseColumnWidth(String setting) {
        if (StringUtils.isEmpty(setting)) {
            return null;
        }
        String digits = setting.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(digits);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** True when a web app column of the list has its own width setting. */
    public static boolean hasFixedWidth(List columns) {
        if (columns != null) {
            for (Object column : columns) {
                if (column instanceof WebAppColumn && ((WebAppColumn) column).hasWidthSetting()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the first active column of the list is a web app column with its own width. */
    public static boolean hasFixedColumn(List columns) {
        if (columns != null) {
            for (Object column : columns) {
                if (column instanceof TableColumn && ((TableColumn) column).isActive()) {
                    return column instanceof WebAppColumn && ((WebAppColumn) column).hasWidthSetting();
                }
            }
        }
        return false;
    }

    /** True when a web app column of the list shows another value than its first. */
    public static boolean isStatSelected(List columns) {
        if (columns != null) {
            for (Object column : columns) {
                if (column instanceof WebAppColumn && ((WebAppColumn) column).getSelectedIndex() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public LayoutType getLayoutType() {
        return m_layoutType;
    }

    /** The descriptor of the column, null when the descriptor file does not know its id. */
    public ColumnDescriptor getColumnData() {
        return WebAppColumnsDescriptorWrapper.byId(getKey());
    }

    public boolean hasWidthSetting() {
        ColumnDescriptor descriptor = getColumnData();
        return descriptor != null && parseColumnWidth(descriptor.columnWidthSetting()) != null;
    }

    /** The fix tag of the column's first field, -1 when the column has no field. */
    public int fixTag() {
        ColumnDescriptor descriptor = getColumnData();
        List<FieldDescriptor> fields = descriptor != null ? descriptor.fieldDescriptors() : null;
        return fields == null || fields.isEmpty() ? -1 : fields.get(0).fixTag();
    }

    @Override
    public Integer[] getSupportedTypes() {
        ColumnDescriptor descriptor = getColumnData();
        List<Integer> tags = new ArrayList<>();
        if (descriptor != null) {
            for (FieldDescriptor field : descriptor.fieldDescriptors()) {
                tags.add(field.fixTag());
            }
        }
        return tags.toArray(new Integer[0]);
    }

    /** Sorting key with the new column ids: the column id itself. */
    public String getNewSortKey() {
        return getKey();
    }

    /**
     * Sorting key with the legacy ids: the instrument column sorts by the default sort and the
     * unrealized P&L column by position; other columns have none.
     */
    public String getLegacySortKey() {
        if ("INSTRUMENT".equals(getKey())) {
            return PortfolioSorting.DEFAULT_SORT.getCode();
        }
        if ("UNREALIZED_PL".equals(getKey())) {
            return PortfolioSorting.POSITION_SORT.getCode();
        }
        return null;
    }

    @Override
    public String getHeaderName() {
        String title = getWrapperTitle();
        return title != null ? title : getKey();
    }

    @Override
    public Object getValueFor(ColumnItem row) {
        return row != null ? row.getColumnTitle(fixTag(), this) : null;
    }

    @Override
    public ColumnRenderer createCell(View row) {
        return new WebAppBasedViewHolder(this, row, getCellViewId(), 0, isClickable());
    }

    @Override
    public String toString() {
        return "WebAppColumn[" + getKey() + "]";
    }
}
