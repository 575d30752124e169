/*
 * Base holder for a text table cell. Subclasses supply buildText, and bindData remembers the bound
 * item and shows getDisplayText, which returns the built text unless a subclass overrides it to
 * return styled text.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.model.ColumnItem;

public abstract class TextCellViewHolder extends ColumnRenderer {
    public final TextView textView;
    public final float textSize;
    public ColumnItem currentItem;

    public TextCellViewHolder(View itemView, int textViewResId) {
        super(itemView);
        textView = BaseUIUtil.findTextViewById(itemView, textViewResId);
        // The text size is read once at construction, so later size changes on the view do not
        // show up in getTextSize2.
        textSize = getTextView().getTextSize();
    }

    @Override
    public void bindData(ColumnItem candidate) {
        this.currentItem = candidate;
        textView.setText(getDisplayText(candidate));
    }

    public CharSequence getDisplayText(ColumnItem candidate) {
        return buildText(candidate);
    }

    public abstract String buildText(ColumnItem candidate);

    public TextView getTextView() {
        return textView;
    }

    public ColumnItem getItem() {
        return currentItem;
    }

    public float getTextSize2() {
        return textSize;
    }
}
