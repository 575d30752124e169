/*
 * Defines a column showing the NBBO ask. It reads the value from a Record and renders it through a
 * TextColumnCell with its own layout and header text. The column depends on two market-data fields
 * and cannot be sorted.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;
import control.MarketDataEntry;
import control.Record;
import app.impact.icons.MarketDataField;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.StringResources;

public class AskNbboColumn extends BaseColumn2 {

    public AskNbboColumn(int width) {
        super("q.ask.nbbo.ec", width, 5, ViewIds.column_value, new String[]{StringResources.getString(StringIds.ask_nbbo)});
    }

    public static TableColumn createFactory() {
        return withDefaults(new AskNbboColumn(BaseColumn2.DEFAULT_WEIGHT), null);
    }

    @Override
    public boolean isSortable() {
        // Always false, so this column never offers sorting.
        return false;
    }

    @Override
    public String getHeaderText() {
        return StringResources.getString(StringIds.ask_nbbo_header);
    }

    @Override
    public Integer[] getFieldIds() {
        // Both field ids are declared, so a change in either one affects this column.
        return new Integer[]{MarketDataField.tag69, MarketDataField.tag73};
    }

    @Override
    public String extractValue(MarketDataEntry entry) {
        return ((Record) entry).getAskNbbo();
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.ask_nbbo_layout;
    }

    @Override
    public ColumnRenderer createCell(View view) {
        // Despite its name, the variable holds the cell view id from getCellViewId, which becomes
        // TextColumnCell's view id argument.
        int columnWidth = this.getCellViewId();
        return new TextColumnCell(view, columnWidth, getWidthPercent()) {
            @Override
            public String getValueText(MarketDataEntry entry) {
                // The text from the base cell is returned unchanged; it is only also used as the
                // view's content description.
                String text = super.getValueText(entry);
                BaseUIUtil.setContentDescriptionByMode(view, text, "ASK_NBBO_COLUMN");
                return text;
            }

            @Override
            public String formatRecord(MarketDataEntry record) {
                // Formatting a record is the same as extracting the NBBO ask, with no further
                // formatting.
                return AskNbboColumn.this.extractValue(record);
            }
        };
    }

}
