/*
 * Trades table column with the EXCH header and the full EXCHANGE title, filled from the trade's
 * order type code and tied to field id 10; its weight is read from an integer resource when the
 * class loads.
 */
package atws.activity.trades;

import resources.StringResources;

import atws.app.R;

public class ExchangeColumn extends TradesColumn {
    public static final int columnWeight = StringResources.getInt(R.integer.trade_exchange_column_weight);

    public ExchangeColumn() {
        super("t.ex", columnWeight, 5, StringResources.getString(R.string.EXCH));
    }

    @Override
    public String getTitle() {
        return StringResources.getString(R.string.EXCHANGE);
    }

    @Override
    public String getCellText(TradesTableRow row) {
        return row.getTrade().getOrderTypeCode();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{10};
    }
}
