/*
 * Defines the day-high column. It reads the value from a Record and renders it in a text cell that
 * pads the decimals after the base update, using the value also as the view's content description.
 */
package atws.shared.ui.table;

import android.view.View;

import align.Alignment;
import atws.shared.util.BaseUIUtil;
import control.MarketDataEntry;
import control.Record;
import app.impact.icons.MarketDataField;
import app.model.ColumnItem;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.StringResources;

public class HighColumn extends BaseColumn2 {

    public HighColumn(int weight) {
        // Built with the q.high preference key and a one-line localized header.
        super("q.high", weight, 5, ViewIds.column_value, new String[]{StringResources.getString(StringIds.high)});
    }

    public static TableColumn createFactory() {
        return withDefaults(new HighColumn(BaseColumn2.DEFAULT_WEIGHT), Alignment.DEFAULT);
    }

    @Override
    public Integer[] getFieldIds() {
        // The single field behind getHigh.
        return new Integer[]{MarketDataField.tag8};
    }

    @Override
    public String extractValue(MarketDataEntry entry) {
        // The entry must be a Record, or the cast throws ClassCastException.
        return ((Record) entry).getHigh();
    }

    @Override
    public ColumnRenderer createCell(View view) {
        int viewId = this.getCellViewId();

        return new TableCellBase(view, viewId, getWidthPercent()) {
            @Override
            public void updateCell(ColumnItem tableRow, int position) {
                // As in AvgPriceColumn, the base update runs before the decimal padding.
                super.updateCell(tableRow, position);
                IndexedItem item = BaseCell.getIndexedItem(tableRow);
                String text = this.getCellText(tableRow);
                ColumnDrawHelper.applyDecimalPadding(item, this.getTextView(), text);
            }

            @Override
            public String getValueText(MarketDataEntry entry) {
                String text = HighColumn.this.extractValue(entry);
                BaseUIUtil.setContentDescriptionByMode(view, text, "HIGH_COLUMN");
                return text;
            }
        };
    }

}
