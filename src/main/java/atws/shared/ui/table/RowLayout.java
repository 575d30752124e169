package atws.shared.ui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import atws.shared.sydalio.WebAppColumn;
import column.WebAppColumnsDescriptorWrapper;

/**
 * The columns of one table: fixed columns on the start side, the regular columns the user may
 * configure (scrolling beside the fixed ones, or fixed too when the layout is not scrollable), the
 * extra columns of the row's details, and the columns chosen from the web-app column descriptors.
 * Every change raises the version, so views built for an older version rebuild their cells.
 */
public class RowLayout {
    private final String m_id;
    private final LayoutType m_type;
    private final List<TableColumn> m_fixedColumns = new ArrayList<>();
    private final List<TableColumn> m_columns = new ArrayList<>();
    private final List<TableColumn> m_extraColumns = new ArrayList<>();
    private final List<TableColumn> m_webAppColumns = new ArrayList<>();
    private boolean m_scrollable = true;
    private int m_version;

    /**
     * A layout with one fixed primary column.
     */
    public RowLayout(String id, LayoutType type, TableColumn primaryColumn, List columns, List extraColumns) {
        this(id, type, primaryColumn != null ? Collections.singletonList(primaryColumn) : null, columns, extraColumns);
    }

    public RowLayout(String id, LayoutType type, List fixedColumns, List columns, List extraColumns) {
        m_id = id;
        m_type = type;
        addAll(m_fixedColumns, fixedColumns);
        addAll(m_columns, columns);
        addAll(m_extraColumns, extraColumns);
        // a market data panel of a security type that the descriptor lists starts with the descriptor's columns
        if (getSecType() != null && WebAppColumnsDescriptorWrapper.supportsSecType(m_id)) {
            for (String columnId : WebAppColumnsDescriptorWrapper.getInstance().getDescriptors().keySet()) {
                m_webAppColumns.add(new WebAppColumn(columnId, type));
            }
        }
    }

    /**
     * A layout of just these columns, kept by no layout manager.
     */
    public RowLayout(List columns) {
        this(null, LayoutType.SINGLE_COLUMN, (List) null, columns, null);
    }

    public static List<TableColumn> buildColumns(TableColumn... columns) {
        List<TableColumn> list = new ArrayList<>();
        Collections.addAll(list, columns);
        return list;
    }

    public static List<TableColumn> columnsOf(TableColumn... columns) {
        return buildColumns(columns);
    }

    private static void addAll(List<TableColumn> target, List source) {
        if (source != null) {
            for (Object column : source) {
                target.add((TableColumn) column);
            }
        }
    }

    public String getId() {
        return m_id;
    }

    public String getLayoutId() {
        return m_id;
    }

    /**
     * The layout itself, as the holder of its id.
     */
    public RowLayout getLayoutInfo() {
        return this;
    }

    public LayoutType getType() {
        return m_type;
    }

    public LayoutType getLayoutType() {
        return m_type;
    }

    /**
     * The type, which names the layout's kind for stored per-layout settings.
     */
    public LayoutType getDescriptor() {
        return m_type;
    }

    public int getVersion() {
        return m_version;
    }

    public void notifyDataChanged() {
        m_version++;
    }

    public boolean isShrinkHeaderText() {
        return m_type != null && m_type.isShrinkHeaderText();
    }

    /**
     * The security type whose market data panel the layout arranges (those layouts are named by
     * it), null for other layouts.
     */
    public String getSecType() {
        return m_type != null && "MARKET_DATA_PANEL".equals(m_type.getName()) ? m_id : null;
    }

    // ---- columns

    public List<TableColumn> getFixedColumns() {
        return m_fixedColumns;
    }

    /**
     * The regular columns, which the user may choose and order.
     */
    public List<TableColumn> getColumns() {
        return m_columns;
    }

    public List<TableColumn> getRegularColumns() {
        return m_columns;
    }

    public void setColumns(List columns) {
        m_columns.clear();
        addAll(m_columns, columns);
        m_version++;
    }

    public List<TableColumn> getExtraColumns() {
        return m_extraColumns;
    }

    public void setScrollable(boolean scrollable) {
        if (m_scrollable != scrollable) {
            m_scrollable = scrollable;
            m_version++;
        }
    }

    /**
     * The regular columns while the layout scrolls; none otherwise.
     */
    public List<TableColumn> getScrollColumns() {
        return m_scrollable ? m_columns : Collections.emptyList();
    }

    /**
     * The regular columns when the layout does not scroll: they then stay beside the fixed ones.
     */
    public List<TableColumn> getExtraFixedColumns() {
        return m_scrollable ? null : m_columns;
    }

    public List<TableColumn> getWebAppColumns() {
        return m_webAppColumns;
    }

    public void setWebAppColumns(List columns) {
        m_webAppColumns.clear();
        addAll(m_webAppColumns, columns);
        m_version++;
    }

    /**
     * The extra columns that come from the web-app column descriptors.
     */
    public List<TableColumn> getExtraWebAppColumns() {
        List<TableColumn> result = new ArrayList<>();
        for (TableColumn column : m_extraColumns) {
            if (column.getWrapperTitle() != null) {
                result.add(column);
            }
        }
        return result;
    }

    /**
     * Layouts whose columns the user picks from the web-app column descriptors, when those are
     * loaded.
     */
    public boolean isWebAppLayout() {
        return WebAppColumnsDescriptorWrapper.getInstance() != null && !isShrinkHeaderText();
    }

    /**
     * The column with that key among all the layout's columns, null when there is none.
     */
    public TableColumn getColumn(String key) {
        if (key == null) {
            return null;
        }
        for (TableColumn column : allColumns()) {
            if (key.equals(column.getKey())) {
                return column;
            }
        }
        return null;
    }

    public TableColumn findColumn(String key) {
        return getColumn(key);
    }

    /**
     * The market data fields that the layout's columns show.
     */
    public List<Integer> getColumnIds() {
        return fieldIdsOf(allColumns());
    }

    /** The market data fields that the layout's extra columns show. */
    public List<Integer> getExtraColumnIds() {
        return fieldIdsOf(m_extraColumns);
    }

    private static List<Integer> fieldIdsOf(List<TableColumn> columns) {
        List<Integer> ids = new ArrayList<>();
        for (TableColumn column : columns) {
            if (column instanceof FieldIdsProvider) {
                Integer[] fieldIds = ((FieldIdsProvider) column).getFieldIds();
                if (fieldIds != null) {
                    for (Integer id : fieldIds) {
                        if (id != null && !ids.contains(id)) {
                            ids.add(id);
                        }
                    }
                }
            }
        }
        return ids;
    }

    /** The keys of all the layout's columns. */
    public Set<String> getActiveColumnKeys() {
        Set<String> keys = new HashSet<>();
        for (TableColumn column : allColumns()) {
            keys.add(column.getKey());
        }
        return keys;
    }

    private List<TableColumn> allColumns() {
        List<TableColumn> all = new ArrayList<>(m_fixedColumns);
        all.addAll(m_columns);
        all.addAll(m_extraColumns);
        all.addAll(m_webAppColumns);
        return all;
    }

    /**
     * Puts back the columns the layout type starts with.
     */
    public void resetToDefaults() {
        RowLayout defaults = m_type.createRowLayout(m_id);
        m_fixedColumns.clear();
        m_fixedColumns.addAll(defaults.m_fixedColumns);
        m_columns.clear();
        m_columns.addAll(defaults.m_columns);
        m_extraColumns.clear();
        m_extraColumns.addAll(defaults.m_extraColumns);
        m_webAppColumns.clear();
        m_webAppColumns.addAll(defaults.m_webAppColumns);
        m_version++;
    }

    public void reset() {
        resetToDefaults();
    }

    /**
     * Gives the columns back the widths the layout type starts them with.
     */
    public void resetColumnWidths() {
        RowLayout defaults = m_type.createRowLayout(m_id);
        for (TableColumn column : allColumns()) {
            TableColumn initial = defaults.getColumn(column.getKey());
            if (initial != null) {
                column.setWidth(initial.getWidth());
            }
        }
        m_version++;
    }

    @Override
    public String toString() {
        return "RowLayout[" + m_id + ":" + m_type + "]";
    }
}
