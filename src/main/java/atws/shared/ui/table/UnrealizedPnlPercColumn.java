/*
 * Defines the unrealized PnL percent column: its field, header, description, right alignment, and
 * a colour chosen by the constructor flag, green for positive and red otherwise. The cell is a
 * RecordTextColumn whose extractText calls the column's getValueString, so column and cell read
 * the same record percentage. getValueText keeps the base text and only adds the accessibility
 * description on the percent text view.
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

public class UnrealizedPnlPercColumn extends BaseColumn2 {

    public static final int positiveColor = StringResources.getColor(ColorRes.data_green);
    public static final int negativeColor = StringResources.getColor(ColorRes.data_red);

    public UnrealizedPnlPercColumn(boolean isPositive) {
        super("q.urlzd.pnl.perc", isPositive ? positiveColor : negativeColor, 5, ViewIds.unrealized_pnl_pct_column, new String[]{StringResources.getString(StringIds.unrealized_pnl_pct_header)});
    }

    public static TableColumn createColumn() {
        // The factory always builds the positive, green variant.
        final BaseColumn2 column = new UnrealizedPnlPercColumn(true);
        return TableColumn.withDefaults(column, Alignment.RIGHT);
    }

    @Override
    public String getValueString(MarketDataEntry entry) {
        return ((Record) entry).getUnrealizedPnlPct();
    }

    @Override
    public String getDescription() {
        return StringResources.getString(StringIds.unrealized_pnl_pct_description);
    }

    @Override
    public Integer[] getFields() {
        return new Integer[]{MarketDataField.UNREALIZED_PNL_PCT};
    }

    @Override
    public ColumnRenderer createCell(View view) {
        // A positive configured cell view id is used as given; 0 or less falls back to the default
        // percent text view.
        final int width = getCellViewId();
        return new RecordTextColumn(view, width > 0 ? width : ViewIds.unrealized_pnl_pct_text, getWidthPercent()) {
            @Override
            public String getValueText(MarketDataEntry entry) {
                final String text = super.getValueText(entry);
                BaseUIUtil.setContentDescriptionByMode(view.findViewById(ViewIds.unrealized_pnl_pct_text), text, "UNREALIZED_PNL_PERC_COLUMN");
                return text;
            }

            @Override
            public String extractText(Record record) {
                return UnrealizedPnlPercColumn.this.getValueString(record);
            }
        };
    }

}
