/*
 * Defines the trades table column that shows what action each trade was. The trade's liquidity
 * flag is resolved to a TradeAction, and that action's short label becomes the cell text. The raw
 * flag, as a string, becomes the cell value. Each cell is an ActionViewHolder built with this
 * column's layout, text view id, position and width.
 */
package atws.activity.trades;

import align.Alignment;

import android.view.View;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;

import control.TradeAction;

import resources.StringResources;

import app.trades.Trade;

public class ActionColumn extends TradesColumn {

    public static final int weight = StringResources.getInteger(R.integer.trade_action_column_weight);

    public ActionColumn() {
        super("t.ac", weight, 5, StringResources.getString(R.string.ACTION));
        setLayoutId(R.layout.trade_row_action_column);
        setTextViewId(R.id.action_text_field);
        setAlignment(Alignment.DEFAULT);
    }

    @Override
    public ColumnRenderer createCell(View rowView) {
        // getPosition() is passed to the holder as its text position.
        final int gravity = getPosition();
        return new ActionViewHolder(this, rowView, gravity, getWidth(), rowView);
    }

    @Override
    public String getCellText(final TradesTableRow tableRow) {
        final Trade row = tableRow.getTrade();
        // The text is null, leaving the cell empty, when there is no trade or it has no liquidity
        // flag, or when TradeAction.fromCode returns null for the code.
        TradeAction traded = row == null || row.getLiquidityFlag() == null ? null : TradeAction.fromCode(row.getLiquidityFlag());
        return traded != null ? traded.getShortLabel() : null;
    }

    @Override
    public Object getCellValue(final TradesTableRow tableRow) {
        final Trade row = tableRow.getTrade();
        return row != null && row.getLiquidityFlag() != null ? row.getLiquidityFlag().toString() : null;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {2};
    }
}
