/*
 * Holds one action cell of the trades table. After the inherited binding, it recolors the text
 * with the row's color, which is resolved through the context of the row view given at creation.
 */
package atws.activity.trades;

import android.view.View;

import app.model.ColumnItem;

public class ActionViewHolder extends TradesColumn.CellHolder {

    public final ActionColumn column;
    public final View contextView;

    public ActionViewHolder(ActionColumn column, View itemView, int textPosition, int width, View contextView) {
        // CellHolder is an inner class of TradesColumn, so the enclosing column is supplied
        // through a qualified super call.
        column.super(itemView, textPosition, width);
        this.column = column;
        this.contextView = contextView;
    }

    @Override
    public void bindData(ColumnItem item) {
        super.bindData(item);
        if (item instanceof TradesTableRow) {
            TradesTableRow row = (TradesTableRow) item;
            // Rows without a trade are not recolored.
            if (row.getTrade() != null) {
                final int rowColor = row.getColor(contextView.getContext());
                getTextView().setTextColor(rowColor);
            }
        }
    }
}
