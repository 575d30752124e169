/*
 * Defines the time value percent column: its market data field, header, description, and a cell
 * whose text is the record's time value percentage. createColumn builds the positive variant with
 * left alignment through TableColumn.withDefaults. The cell reads the text directly instead of
 * going through getValueString, and sets the accessibility description on the whole cell view.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.MarketDataEntry;
import control.Record;

import align.Alignment;

import app.impact.icons.MarketDataField;

import resources.StringResources;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

public class TimeValuePctColumn extends BaseColumn2 {

    public static final int positiveColor = StringResources.getColor(ColorRes.time_value_pct);
    public static final int negativeColor = StringResources.getColor(ColorRes.time_value_pct);

    public TimeValuePctColumn(boolean isPositive) {
        super("q.time.val.pct", isPositive ? positiveColor : negativeColor, 5, ViewIds.time_value_pct_column, new String[]{StringResources.getString(StringIds.time_value_pct_header)});
    }

    public static TableColumn createColumn() {
        final BaseColumn2 column = new TimeValuePctColumn(true);
        return TableColumn.withDefaults(column, Alignment.LEFT);
    }

    @Override
    public String getValueString(MarketDataEntry entry) {
        return ((Record) entry).getTimeValuePct();
    }

    @Override
    public ColumnRenderer createCell(View view) {
        // A positive cell view id from getCellViewId is used as given; otherwise the default text
        // view is used, e.g. 0 falls back to ViewIds.time_value_pct_text.
        final int width = getCellViewId();
        return new TableCellBase(view, width > 0 ? width : ViewIds.time_value_pct_text, getWidthPercent()) {
            @Override
            public String getValueText(MarketDataEntry md) {
                final String text = ((Record) md).getTimeValuePct();
                BaseUIUtil.setContentDescriptionByMode(view, text, "TIME_VALUE_PCT_COLUMN");
                return text;
            }
        };
    }

    @Override
    public String getDescription() {
        return StringResources.getString(StringIds.time_value_pct_description);
    }

    @Override
    public Integer[] getFields() {
        return new Integer[]{MarketDataField.TIME_VALUE_PCT};
    }

}
