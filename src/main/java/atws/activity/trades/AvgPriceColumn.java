/*
 * Defines a trades table column that has an average price title and a short AVG_PX header, reads
 * field id 6, and takes its cell text from the trade's book id.
 */
package atws.activity.trades;

import atws.app.R;

import resources.StringResources;

import app.trades.Trade;

public class AvgPriceColumn extends TradesColumn {

    public static final int weight = StringResources.getInteger(R.integer.trade_avg_price_column_weight);

    public AvgPriceColumn() {
        super("t.ap", weight, 5, StringResources.getString(R.string.AVG_PRICE));
    }

    @Override
    public String getShortTitle() {
        return StringResources.getString(R.string.AVG_PX);
    }

    @Override
    public String getCellText(final TradesTableRow tableRow) {
        final Trade row = tableRow.getTrade();
        return row.getBookId();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {6};
    }
}
