/*
 * Defines the trades table commission column, which has the full commission title and the short
 * COMM header and is bound to field id 11.
 */
package atws.activity.trades;

import atws.app.R;

import resources.StringResources;

import app.trades.Trade;

public class CommissionColumn2 extends TradesColumn {

    public static final int weight = StringResources.getInteger(R.integer.trade_comission_column_weight);

    public CommissionColumn2() {
        super("t.co", weight, 5, StringResources.getString(R.string.COMMISSION));
    }

    @Override
    public String getShortTitle() {
        return StringResources.getString(R.string.COMM);
    }

    @Override
    public String getCellText(final TradesTableRow tableRow) {
        final Trade row = tableRow.getTrade();
        final Double commission = row.getCommissionAmount();
        // A missing commission gives null text. Otherwise the value is shown unformatted through
        // Double.toString, so 1.5 becomes "1.5".
        return commission == null ? null : commission.toString();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {11};
    }
}
