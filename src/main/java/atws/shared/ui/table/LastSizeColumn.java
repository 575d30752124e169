/*
 * Supplies the table column for the size of the last trade. It asks for one market data field,
 * reads the size text from the row's Record, and builds cells that show that text and also set it
 * as the cell's content description.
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

/**
 * Quote column for the size of the last trade; it shows the record's size text with no decimal
 * padding.
 */
public class LastSizeColumn extends BaseColumn2 {

    public LastSizeColumn(int weight) {
        super("q.lst.sz", weight, 5, ViewIds.column_value, new String[]{StringResources.getString(StringIds.LAST_SIZE)});
    }

    public static TableColumn createLastSizeColumn() {
        return withDefaults(new LastSizeColumn(BaseColumn2.DEFAULT_WEIGHT), Alignment.DEFAULT);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.LAST_SIZE};
    }

    @Override
    public String extractValue(MarketDataEntry entry) {
        // The entry must be a Record; any other MarketDataEntry fails this cast.
        return ((Record) entry).getLastSize();
    }

    @Override
    public ColumnRenderer createCell(View view) {
        return new TableCellBase(view, getCellViewId(), getWidthPercent()) {
            @Override
            public String getValueText(MarketDataEntry entry) {
                // The same string is both shown and set as the description, so what is read aloud
                // matches what is drawn.
                String text = LastSizeColumn.this.extractValue(entry);
                BaseUIUtil.setContentDescriptionByMode(view, text, "LAST_SIZE_COLUMN");
                return text;
            }
        };
    }
}
