package atws.shared.sydalio;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import atws.shared.ui.table.TableColumn;
import utils.CommonUtils2;

/**
 * Helpers for the layouts' web app columns.
 */
public final class SydaLioUtils {

    /**
     * The column that the debug column reset removes from each layout (the last price, by its web
     * app id and by its legacy id), so that the restore of missing default columns can be checked.
     */
    public static final TableColumn RESET_COLUMN = new WebAppColumn<>("LAST", null);
    public static final TableColumn RESET_COLUMN_ALT = new WebAppColumn<>("q.lst", null);

    private SydaLioUtils() {
    }

    /**
     * Drops null entries and repeated columns (same key) from the list, logging each with the
     * layout name and the caller's tag.
     */
    public static void validateColumns(List columns, String layoutName, String tag) {
        if (columns == null) {
            return;
        }
        Set<String> keys = new HashSet<>();
        for (Iterator it = columns.iterator(); it.hasNext(); ) {
            Object column = it.next();
            if (!(column instanceof TableColumn)) {
                it.remove();
                CommonUtils2.logError(tag + ": invalid column " + column + " in layout " + layoutName);
            } else if (!keys.add(((TableColumn) column).getKey())) {
                it.remove();
                CommonUtils2.logError(tag + ": repeated column " + ((TableColumn) column).getKey() + " in layout " + layoutName);
            }
        }
    }
}
