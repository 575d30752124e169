/*
 * Cell holder for the symbol column that, after the base binding, writes extra trade info into a
 * second text view found in the row.
 */
package atws.activity.trades;

import app.contracts.SecurityType;
import app.logging.StringUtils;
import app.model.ColumnItem;
import app.trades.Trade;

import android.view.View;
import android.widget.TextView;

public class SymbolViewHolder extends TradesColumn.CellHolder {

    private final TextView addInfoView;

    public SymbolViewHolder(SymbolColumn column, View view, int viewId, int columnWeight, TextView addInfoView) {
        column.super(view, viewId, columnWeight);
        this.addInfoView = addInfoView;
    }

    @Override
    public void bindData(ColumnItem item) {
        super.bindData(item);
        // Starts empty, so a recycled view never keeps the previous row's text; non-trade rows, a
        // null trade, an empty display code or a forex market code all leave it empty.
        String addInfoText = "";
        if (item instanceof TradesTableRow) {
            Trade trade = ((TradesTableRow) item).getTrade();
            if (trade != null) {
                String addInfo = trade.getDisplayTradeCode();
                boolean isForex = SecurityType.FOREX.getCode().equals(trade.getMarketCode());
                if (StringUtils.isNotEmpty(addInfo) && !isForex) {
                    addInfoText = addInfo;
                }
            }
        }
        addInfoView.setText(addInfoText);
    }
}
