/*
 * Text cell for the action column that, after the base binding fills in the text, tints it with
 * the row's color index resolved against the host view's context.
 */
package orders.view;

import android.view.View;

import jaltavio.LiveOrderRow;
import jaltavio.TextColumnBase;

import app.model.ColumnItem;

public class ActionCellHolder extends TextColumnBase.TextColumnViewHolder {
    public final ActionColumn actionColumn;
    public final View hostView;

    public ActionCellHolder(ActionColumn userActionColumn, View itemView, int alignment, int w, View hostView) {
        // TextColumnViewHolder is an inner class of TextColumnBase, so the column is passed as its
        // enclosing instance.
        userActionColumn.super(itemView, alignment, w);
        this.actionColumn = userActionColumn;
        this.hostView = hostView;
    }

    @Override
    public void bindPosition(int position, ColumnItem field) {
        super.bindPosition(position, field);
        if (field instanceof LiveOrderRow) {
            getTextView().setTextColor(((LiveOrderRow) field).getColorIndex(hostView.getContext()));
        }
    }
}
