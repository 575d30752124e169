/*
 * Trades table column with the QTY_ header and the QUANTITY title, tied to field id 5 and weighted
 * from an integer resource.
 */
package atws.activity.trades;

import resources.StringResources;

import app.logging.StringUtils;

import atws.app.R;

import control.TradeAction;

public class QuantityColumn extends TradesColumn {
    public static final int columnWeight = StringResources.getInt(R.integer.trade_qty_column_weight);

    public QuantityColumn() {
        super("t.qt", columnWeight, 5, StringResources.getString(R.string.QTY_));
    }

    @Override
    public String getTitle() {
        return StringResources.getString(R.string.QUANTITY);
    }

    /**
     * The contract month is shown only when it is non-empty and the row's TradeAction exists and
     * is an investment type; in every other case the trade notes are shown.
     */
    @Override
    public String getCellText(TradesTableRow row) {
        TradeAction ta = row.getContract();
        String contractMonth = row.getTrade().getContractMonth();

        return StringUtils.isNotEmpty(contractMonth) && ta != null && ta.isInvestmentType() ?
                contractMonth : row.getTrade().getNotes();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{5};
    }
}
