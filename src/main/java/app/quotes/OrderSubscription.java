/*
 * Shows the symbol of each watchlist row's record in the leading column. The column's width comes
 * from the portrait symbol width resource, and its header is the SYMBOL string.
 */
package app.quotes;

import android.view.Gravity;
import android.view.View;

import app.model.ColumnItem;
import app.quotes2.QuotesTableRow;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.SymbolCellBase;
import atws.shared.ui.table.TableColumn;

import control.Record;

import resources.StringResources;

/**
 * The leading column of the watchlist: the symbol of each row's contract.
 */
public class OrderSubscription extends TableColumn {

    /**
     * This is read once, when the class loads, and every column built later shares the value.
     */
    public static final int WIDTH = StringResources.getInteger(R.integer.portfolio_symbol_width_port);

    public OrderSubscription() {
        super("q.sy", WIDTH, Gravity.START, R.id.symbol, StringResources.getString(R.string.SYMBOL));
    }

    @Override
    public ColumnRenderer createCell(View row) {
        return new SymbolCellBase(row) {
            @Override
            public void bindData(ColumnItem data) {
                // Data without a record sets an empty symbol, so a reused cell does not keep the
                // previous row's symbol.
                Record record = data instanceof QuotesTableRow ? ((QuotesTableRow) data).getRecord() : null;
                setSymbolText(record != null ? record.getSymbol() : "");
            }
        };
    }
}
