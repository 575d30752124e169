/*
 * Text cell for the last column that pads the text for decimals and tick direction before the base
 * binding runs.
 */
package orders.view;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.table.ColumnDrawHelper;

import jaltavio.LiveOrderRow;
import jaltavio.TextColumnBase;

import app.model.ColumnItem;

import orders.OrderRecord;

public class LastCellHolder extends TextColumnBase.TextColumnViewHolder {
    public final LastColumn lastColumn;

    public LastCellHolder(LastColumn userLastColumn, View itemView, int alignment, int w) {
        userLastColumn.super(itemView, alignment, w);
        this.lastColumn = userLastColumn;
    }

    @Override
    public void bindData(ColumnItem field) {
        final TextView tv = getTextView();
        // Unchecked cast: bound items must be LiveOrderRow.
        LiveOrderRow orderRow = (LiveOrderRow) field;
        ColumnDrawHelper.applyDecimalPadding(orderRow, tv, lastColumn.getText(orderRow));
        OrderRecord orderRecord = orderRow.getOrder();
        // A missing order counts as zero legs; the leg count and the column's TICK_OFFSET set the
        // tick direction padding.
        int legsCount = (orderRecord != null ? orderRecord.getLegCount() : 0);
        ColumnDrawHelper.setTickDirectionPadding(tv, legsCount, LastColumn.getTickOffset());
        super.bindData(field);
    }
}
