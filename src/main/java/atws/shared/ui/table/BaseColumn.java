/*
 * Base table column that lays its cells out at the start edge in the base cell view, with one
 * header string read from resources.
 */
package atws.shared.ui.table;

import android.view.Gravity;

import resources.StringResources;
import app.resources.StringIds;
import app.resources.ViewIds;

public abstract class BaseColumn extends TableColumn {
    public BaseColumn() {
        this("no", 95);
    }

    public BaseColumn(final String tag, final int width) {
        super(tag, width, Gravity.START, ViewIds.baseCell, new String[] { StringResources.getString(StringIds.baseColumnHeader) });
    }
}
