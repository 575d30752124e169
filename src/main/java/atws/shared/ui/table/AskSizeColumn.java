/*
 * Defines the ask-size column. It reads the size string from a Record and shows it in a plain text
 * cell, using it also as the view's content description. Unlike the price columns, it applies no
 * decimal padding.
 */
package atws.shared.ui.table;

import android.view.View;

import align.Alignment;
import atws.shared.util.BaseUIUtil;
import control.MarketDataEntry;
import control.Record;
import app.impact.icons.MarketDataField;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.StringResources;

public class AskSizeColumn extends BaseColumn2 {

    public AskSizeColumn(int weight) {
        // The preference key q.ask.sz identifies the column; the header label comes from the
        // ask_size resource.
        super("q.ask.sz", weight, 5, ViewIds.column_value, new String[]{StringResources.getString(StringIds.ask_size)});
    }

    public static TableColumn createFactory() {
        return withDefaults(new AskSizeColumn(BaseColumn2.DEFAULT_WEIGHT), Alignment.DEFAULT);
    }

    @Override
    public String getHeaderText() {
        return StringResources.getString(StringIds.ask_size_header);
    }

    @Override
    public Integer[] getFieldIds() {
        // The single field id this column depends on.
        return new Integer[]{MarketDataField.tag5};
    }

    @Override
    public String extractValue(MarketDataEntry entry) {
        // The entry must be a Record, or the cast throws ClassCastException.
        return ((Record) entry).getAskSize();
    }

    @Override
    public ColumnRenderer createCell(View view) {
        // The view id is passed on unchanged; unlike AskColumn, there is no fallback when it is
        // zero or less.
        int viewId = this.getCellViewId();
        return new TableCellBase(view, viewId, getWidthPercent()) {
            @Override
            public String getValueText(MarketDataEntry entry) {
                String text = AskSizeColumn.this.extractValue(entry);
                BaseUIUtil.setContentDescriptionByMode(view, text, "ASK_SIZE_COLUMN");
                return text;
            }
        };
    }

}
