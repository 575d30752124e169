/*
 * Right-aligned table column that shows a record's dividend amount and requests the
 * DIVIDEND_AMOUNT market data field. Its width comes from a resource read once at class load. Its
 * cell renderer gets the text through the column's getValueText and also publishes each shown
 * value as automation text on the column label view.
 */
package atws.shared.ui.table;

import align.Alignment;
import app.impact.icons.MarketDataField;
import resources.StringResources;
import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.view.Gravity;
import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.MarketDataEntry;
import control.Record;

/** Dividend amount column.
 */
public class DividendAmountColumn extends BaseColumn2 {
    public static final int columnWidth = StringResources.getInteger(ColorRes.dividendAmountWidth);

    public DividendAmountColumn() {
        super("q.dvdnd.amt", columnWidth, Gravity.RIGHT, ViewIds.dividendAmountCell, new String[] { StringResources.getString(StringIds.dividendAmountHeader) });
    }

    public static TableColumn create() {
        return TableColumn.withDefaults(new DividendAmountColumn(), Alignment.STANDARD);
    }

    @Override public String getTitle() {
        return StringResources.getString(StringIds.dividendAmountTitle);
    }

    @Override public Integer[] getColumnIds() {
        return new Integer[] { MarketDataField.DIVIDEND_AMOUNT };
    }

    /**
     * The entry must be a Record; any other MarketDataEntry fails the cast.
     */
    @Override public String getValueText(MarketDataEntry data) {
        return ((Record) data).getDividendAmount();
    }

    @Override public ColumnRenderer createCellRenderer(final View columnLabelView) {
        // The renderer receives the static columnWidth rather than getWidthPercent().
        return new StringColumnBase(columnLabelView, getCellViewId(), columnWidth) {
            // Passes the base renderer's text through unchanged after tagging the label view with
            // it for UI automation.
            @Override public String getValueText(MarketDataEntry data) {
                final String s = super.getValueText(data);
                BaseUIUtil.setAutomationText(columnLabelView, s, "DIV_AMOUNT_COLUMN");
                return s;
            }

            // Routes record lookups back to the enclosing column, so renderer and column produce
            // the same text.
            @Override public String getRecordText(Record record) {
                return DividendAmountColumn.this.getValueText(record);
            }
        };
    }
}
