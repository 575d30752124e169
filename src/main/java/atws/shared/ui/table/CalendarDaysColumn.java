/*
 * Defines the calendar days column, sized by a resource integer, with text from
 * Record.getCalendarDays over one market-data field. Its cell sets the content description while
 * fetching text. Unlike the bid and change columns, it applies decimal padding after the base
 * updateCell has run rather than before.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import align.Alignment;

import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

public class CalendarDaysColumn extends BaseColumn2 {

    /**
     * Read from resources once, when the class loads; the factory uses it as the width in place of
     * DEFAULT_WEIGHT.
     */
    public static final int daysWidth = StringResources.getInteger(ColorRes.calendarDaysWidth);

    public static TableColumn createCalendarDaysColumn() {
        final TableColumn tc = TableColumn.withDefaults(new CalendarDaysColumn(daysWidth), Alignment.DEFAULT);
        return tc;
    }

    public CalendarDaysColumn(final int width) {
        super("q.cldr.days", width, 5, ViewIds.quoteColumnText, new String[]{StringResources.getString(StringIds.calendarDays)});
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.calendarDaysTitle);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag60};
    }

    @Override
    public String getValueText(final MarketDataEntry record) {
        return ((Record) record).getCalendarDays();
    }

    @Override
    public ColumnRenderer createCellView(final View view) {
        final int width = getCellViewId();
        return new TableCellBase(view, width, getWidthPercent()) {
            @Override
            public String getValueText(final MarketDataEntry record) {
                final String text = CalendarDaysColumn.this.getValueText(record);
                BaseUIUtil.setContentDescriptionByMode(view, text, "QUOTES_CALENDAR_DAYS_TO_LTD_COLUMN");
                return text;
            }

            @Override
            public void updateCell(final ColumnItem rd, final int update) {
                super.updateCell(rd, update);
                // Runs after super.updateCell, the reverse of the order used by the bid and change
                // price cells.
                ColumnDrawHelper.applyDecimalPadding(getIndexedItem(rd), getTextView(), getCellText(rd));
            }
        };
    }
}
