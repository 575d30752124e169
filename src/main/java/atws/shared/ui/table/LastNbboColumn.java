/*
 * Unsortable column for a Record's last NBBO text, with its own header text and default width. Its
 * holder is a TextColumnCell whose formatRecord delegates to formatValue and whose getValueText
 * also sets the view's content description.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import resources.StringResources;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

public class LastNbboColumn extends BaseColumn2 {

    public static TableColumn createLastNbboColumn() {
        return TableColumn.withDefaults(new LastNbboColumn(BaseColumn2.DEFAULT_WEIGHT), null);
    }

    public LastNbboColumn(int width) {
        super("q.lst.nbbo.ec",
                width,
                5,
            ViewIds.value_cell,
            new String[]{StringResources.getString(StringIds.last_nbbo_short)});
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public String getHeaderText() {
        return StringResources.getString(StringIds.last_nbbo);
    }

    @Override public Integer[] getFieldIds() {
        return new Integer[] {MarketDataField.tag71, MarketDataField.tag73};
    }

    @Override public String formatValue(MarketDataEntry e) {
        // The entry is cast to Record, so any other MarketDataEntry type fails here.
        return ((Record) e).getLastNbbo();
    }

    @Override
    public int getDefaultWidth() {
        return LayoutIds.last_nbbo_width;
    }

    @Override
    public ColumnRenderer createHolder(View view) {
        int id = getCellViewId();
        return new TextColumnCell(view, id, getGravity()) {
            @Override
            public String getValueText(MarketDataEntry e) {
                String modelText = super.getValueText(e);
                BaseUIUtil.setContentDescriptionByMode(view, modelText, "LAST_NBBO_COLUMN");
                return modelText;
            }

            @Override
            public String formatRecord(MarketDataEntry entry) {
                return LastNbboColumn.this.formatValue(entry);
            }
        };
    }
}
