/*
 * Left-aligned trades column headed TIME, with its own header and time cell layouts, that shows
 * the row's time text and is tied to field id 4.
 */
package atws.activity.trades;

import resources.StringResources;

import atws.app.R;

import align.Alignment;

public class TimeColumn extends TradesColumn {
    public static final int columnWeight = StringResources.getInt(R.integer.trade_time_column_weight);

    public TimeColumn() {
        super("t.tm", columnWeight, 3, StringResources.getString(R.string.TIME));
        setAlignment(Alignment.LEFT);
        setHeaderLayoutRes(R.layout.table_header_cell);
        setLayoutRes(R.layout.time_cell_trades);
    }

    @Override
    public String getCellText(TradesTableRow row) {
        return row.getTimeText();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{4};
    }
}
