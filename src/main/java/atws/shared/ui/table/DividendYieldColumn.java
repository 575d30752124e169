/*
 * Right-aligned table column that shows a record's dividend yield and requests the DIVIDEND_YIELD
 * market data field. It uses the shared numeric cell view, and its width is a resource integer
 * read at class load. Its renderer fetches values via the column and sets each as automation text
 * on the label view.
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

public class DividendYieldColumn extends BaseColumn2 {
    public static final int columnWidth = StringResources.getInteger(ColorRes.dividendYieldWidth);

    public DividendYieldColumn() {
        super("q.dvdnd.yld", columnWidth, Gravity.RIGHT, ViewIds.defaultNumericCell, new String[] { StringResources.getString(StringIds.dividendYieldHeader) });
    }

    public static TableColumn create() {
        return TableColumn.withDefaults(new DividendYieldColumn(), Alignment.STANDARD);
    }

    @Override public String getTitle() {
        return StringResources.getString(StringIds.dividendYieldTitle);
    }

    @Override public Integer[] getColumnIds() {
        return new Integer[] { MarketDataField.DIVIDEND_YIELD };
    }

    /**
     * The cast requires the entry to be a Record.
     */
    @Override public String getValueText(MarketDataEntry data) {
        return ((Record) data).getDividendYield();
    }

    @Override public ColumnRenderer createCellRenderer(final View columnLabelView) {
        // The renderer receives the static columnWidth rather than getWidthPercent().
        return new StringColumnBase(columnLabelView, getCellViewId(), columnWidth) {
            // Leaves the base renderer's text as is and mirrors it into the label view's
            // automation text.
            @Override public String getValueText(MarketDataEntry data) {
                final String s = super.getValueText(data);
                BaseUIUtil.setAutomationText(columnLabelView, s, "DIV_YIELD_COLUMN");
                return s;
            }
            // Sends record lookups to the outer column's getValueText so both paths agree.
            @Override public String getRecordText(Record record) {
                return DividendYieldColumn.this.getValueText(record);
            }
        };
    }
}
