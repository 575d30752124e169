/*
 * Column showing BUY or SELL for each order row, decided by the trade action code the row holds,
 * with cells drawn by ActionCellHolder.
 */
package orders.view;

import android.view.View;

import align.Alignment;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;

import control.TradeAction;

import jaltavio.LiveOrderRow;
import jaltavio.TextColumnBase;

import resources.ResourceUtils;

/**
 * Action column to display action.
 */
public class ActionColumn extends TextColumnBase {

    public ActionColumn() {
        super("o.ac", WEIGHT, 5, ResourceUtils.getString(R.string.ACTION));
        setAlignment(Alignment.START);
    }

    /**
     * Static, so it is set when the class loads, before the constructor above reads it.
     */
    public static final int WEIGHT = ResourceUtils.getInteger(R.integer.orders_action_column_weight);

    @Override
    public String getText(final LiveOrderRow item) {
        Character c = item.getCurrencyCode();
        // No code yields an empty cell; any code whose action is not a buy shows SELL.
        if (c == null) return "";
        return ResourceUtils.getString(TradeAction.fromCode(c).isBuy() ? R.string.BUY : R.string.SELL);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[0];
    }

    @Override
    public ColumnRenderer createCell(View view) {
        return new ActionCellHolder(this, view, getExtraFlags(), getWidth(), view);
    }
}
