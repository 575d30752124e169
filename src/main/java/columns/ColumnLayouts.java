package columns;

import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowLayout;

/**
 * The column layouts of the tables, as the columns chooser edits them.
 */
public final class ColumnLayouts {
    private ColumnLayouts() {
    }

    /**
     * The layout of a table's columns: the one the table keeps under its name within the layout
     * type, else the type's own layout.
     */
    public static RowLayout forTable(String tableName, String layoutType) {
        RowLayout layout = tableName != null ? LayoutManager.getInstance().getOrCreateLayout(layoutType, tableName) : null;
        return layout != null ? layout : LayoutManager.getLayoutByName(layoutType);
    }
}
