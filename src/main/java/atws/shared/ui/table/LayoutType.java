package atws.shared.ui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.layout2.LayoutTypes;

/**
 * A kind of table layout (watchlist, portfolio, orders, ...): it knows its name and builds the row
 * layout of its tables, with the columns that kind of table starts with. Every type registers under
 * its name so stored layouts can be read back.
 */
public abstract class LayoutType {

    /**
     * Whether the rows of a layout keep configurable columns next to their fixed ones.
     */
    public enum LAYOUT_STYLE {
        FIXED_COLUMNS_STYLE(false),
        CONFIGURABLE_COLUMNS_STYLE(true);

        private final boolean m_configColumns;

        LAYOUT_STYLE(boolean configColumns) {
            m_configColumns = configColumns;
        }

        public boolean containsConfigColumns() {
            return m_configColumns;
        }
    }

    private static final Map<String, LayoutType> TYPES = new LinkedHashMap<>();

    /**
     * A table with one column and nothing else, made for that column.
     */
    public static final LayoutType SINGLE_COLUMN = new LayoutType("SINGLE_COLUMN") {
        @Override
        public RowLayout createRowLayout(String name) {
            return new RowLayout(name, this, new ArrayList<>(), Collections.emptyList(), new ArrayList<>());
        }
    };

    /**
     * Impact tables whose columns the screen supplies itself.
     */
    public static final LayoutType IMPACT = new LayoutType("IMPACT", true) {
        @Override
        public RowLayout createRowLayout(String name) {
            return new RowLayout(name, this, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }
    };

    private final String m_name;
    private final boolean m_shrinkHeaderText;

    public LayoutType(String name) {
        this(name, false);
    }

    /**
     * @param shrinkHeaderText true for tables with narrow columns, whose header texts are made
     *                         smaller until they fit.
     */
    public LayoutType(String name, boolean shrinkHeaderText) {
        m_name = name;
        m_shrinkHeaderText = shrinkHeaderText;
        synchronized (TYPES) {
            TYPES.put(name, this);
        }
    }

    /**
     * Builds a new row layout of this type, with the type's default columns.
     */
    public abstract RowLayout createRowLayout(String name);

    public RowLayout createLayout(String name) {
        return createRowLayout(name);
    }

    public String getName() {
        return m_name;
    }

    public String getKey() {
        return m_name;
    }

    public boolean isShrinkHeaderText() {
        return m_shrinkHeaderText;
    }

    /**
     * The registered type of that name, null when there is none.
     */
    public static LayoutType fromName(String name) {
        if (name == null) {
            return null;
        }
        // the app's layout types register when their holder class initializes
        LayoutType initialized = LayoutTypes.watchlistLayout;
        synchronized (TYPES) {
            return TYPES.get(name);
        }
    }

    public static LayoutType forKey(String key) {
        return fromName(key);
    }

    @Override
    public String toString() {
        return m_name;
    }
}
