/*
 * Right-aligned table column that shows a record's dividend date and requests the DIVIDEND_DATE
 * market data field. Its width is read from a resource once at class load. The cell renderer gets
 * each value through the column's getValueText and copies it as automation text onto the column
 * label view.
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

/** Dividend date.
 */
public class DividendDateColumn extends BaseColumn2 {
    public static final int columnWidth = StringResources.getInteger(ColorRes.dividendDateWidth);

    public DividendDateColumn() {
        super("q.dvdnd.date", columnWidth, Gravity.RIGHT, ViewIds.dividendDateCell, new String[] { StringResources.getString(StringIds.dividendDateHeader) });
    }

    public static TableColumn create() {
        return TableColumn.withDefaults(new DividendDateColumn(), Alignment.STANDARD);
    }

    @Override public String getTitle() {
        return StringResources.getString(StringIds.dividendDateTitle);
    }

    @Override public Integer[] getColumnIds() {
        return new Integer[] { MarketDataField.DIVIDEND_DATE };
    }

    /**
     * Only a Record works here; another MarketDataEntry type fails the cast.
     */
    @Override public String getValueText(MarketDataEntry data) {
        return ((Record) data).getDividendDate();
    }

    @Override public ColumnRenderer createCellRenderer(final View columnLabelView) {
        // The renderer receives the static columnWidth rather than getWidthPercent().
        return new StringColumnBase(columnLabelView, getCellViewId(), columnWidth) {
            // Returns the base renderer's text unchanged; the only side effect is setting it as
            // the label view's automation text.
            @Override public String getValueText(MarketDataEntry data) {
                final String s = super.getValueText(data);
                BaseUIUtil.setAutomationText(columnLabelView, s, "DIV_DATE_COLUMN");
                return s;
            }

            // Delegates to the outer column so record text and column value stay the same.
            @Override public String getRecordText(Record record) {
                return DividendDateColumn.this.getValueText(record);
            }
        };
    }
}
