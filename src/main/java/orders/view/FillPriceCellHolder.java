/*
 * Text cell for the fill price column that rewrites the bound text with decimal padding.
 */
package orders.view;

import android.view.View;

import atws.shared.ui.table.ColumnDrawHelper;

import jaltavio.LiveOrderRow;
import jaltavio.TextColumnBase;

import app.model.ColumnItem;

public class FillPriceCellHolder extends TextColumnBase.TextColumnViewHolder {
    public final FillPriceColumn fillPriceColumn;

    public FillPriceCellHolder(FillPriceColumn userFillPriceColumn, View itemView, int alignment, int w) {
        userFillPriceColumn.super(itemView, alignment, w);
        this.fillPriceColumn = userFillPriceColumn;
    }

    @Override
    public void bindPosition(int position, ColumnItem field) {
        super.bindPosition(position, field);
        // Cast without a check, so every item bound here must be a LiveOrderRow; the padding step
        // runs after the base binding.
        LiveOrderRow orderRow = (LiveOrderRow) field;
        ColumnDrawHelper.applyDecimalPadding(orderRow, getTextView(), fillPriceColumn.getText(orderRow));
    }
}
