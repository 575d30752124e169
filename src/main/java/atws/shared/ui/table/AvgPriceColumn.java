/*
 * Defines the average-price column. It reads the value from a Record and renders it in a text cell
 * that pads the decimals so prices line up. The value also serves as the view's content
 * description.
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

public class AvgPriceColumn extends BaseColumn2 {
    public AvgPriceColumn(int weight) {
        // Built with the q.avg.price preference key and a one-line localized header.
        super("q.avg.price", weight, 5, ViewIds.column_value, new String[]{StringResources.getString(StringIds.avg_price)});
    }

    public static TableColumn createFactory() {
        return withDefaults(new AvgPriceColumn(BaseColumn2.DEFAULT_WEIGHT), Alignment.DEFAULT);
    }

    @Override
    public String getHeaderText() {
        return StringResources.getString(StringIds.avg_price_header);
    }

    @Override
    public Integer[] getFieldIds() {
        // The one market-data field behind getAvgPrice.
        return new Integer[]{MarketDataField.tag12};
    }

    @Override
    public String extractValue(MarketDataEntry entry) {
        // The entry must be a Record, or the cast throws ClassCastException.
        return ((Record) entry).getAvgPrice();
    }

    @Override
    public ColumnRenderer createCell(View view) {
        int viewId = this.getCellViewId();

        return new TableCellBase(view, viewId, getWidthPercent()) {
            @Override
            public void updateCell(ColumnItem tableRow, int position) {
                // Here super.updateCell runs first and the decimal padding second, the opposite of
                // AskColumn. The padding therefore applies after the base update and is not
                // overwritten by it.
                super.updateCell(tableRow, position);
                // The row's IndexedItem supplies the sort key that ColumnDrawHelper uses when
                // padding.
                IndexedItem item = BaseCell.getIndexedItem(tableRow);
                String text = this.getCellText(tableRow);
                ColumnDrawHelper.applyDecimalPadding(item, this.getTextView(), text);
            }

            @Override
            public String getValueText(MarketDataEntry entry) {
                String text = AvgPriceColumn.this.extractValue(entry);
                BaseUIUtil.setContentDescriptionByMode(view, text, "AVG_PRICE_COLUMN");
                return text;
            }
        };
    }

}
