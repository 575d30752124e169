/*
 * Supplies the table column for the record's low. It asks for one market data field and reads the
 * value from the row's Record. It builds cells that show that value, set it as the content
 * description, and then pad it so decimals line up.
 */
package atws.shared.ui.table;

import android.view.View;

import align.Alignment;
import app.model.ColumnItem;
import atws.shared.util.BaseUIUtil;
import control.MarketDataEntry;
import control.Record;
import app.impact.icons.MarketDataField;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.StringResources;

/**
 * Quote column for the record's low, with decimal padding, the counterpart of HighColumn.
 */
public class LowColumn extends BaseColumn2 {

    public LowColumn(int weight) {
        super("q.low", weight, 5, ViewIds.column_value, new String[]{StringResources.getString(StringIds.low)});
    }

    public static TableColumn createLowColumn() {
        return withDefaults(new LowColumn(BaseColumn2.DEFAULT_WEIGHT), Alignment.DEFAULT);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag9};
    }

    @Override
    public String extractValue(MarketDataEntry entry) {
        // The entry must be a Record; any other MarketDataEntry fails this cast.
        return ((Record) entry).getLow();
    }

    @Override
    public ColumnRenderer createCell(View view) {
        return new TableCellBase(view, getCellViewId(), getWidthPercent()) {
            @Override
            public void updateCell(ColumnItem row, int position) {
                // The padding is computed from the text the base has just set.
                super.updateCell(row, position);
                // The padding is worked out from the row's indexed item and the cell's text.
                ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(row), getTextView(), getCellText(row));
            }

            @Override
            public String getValueText(MarketDataEntry entry) {
                // This text becomes both the cell's value and its content description, so the
                // spoken and the drawn values stay the same.
                String text = LowColumn.this.extractValue(entry);
                BaseUIUtil.setContentDescriptionByMode(view, text, "LOW_COLUMN");
                return text;
            }
        };
    }
}
