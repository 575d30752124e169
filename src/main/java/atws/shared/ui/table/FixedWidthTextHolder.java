/*
 * Base holder for text cells with fixed column widths. applyFixedColumn gives a
 * FixedColumnTextView its font size and percent, and links it to a CountProvider container when
 * there is one.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.logging.StringUtils;

public abstract class FixedWidthTextHolder extends TextCellViewHolder {

    public FixedWidthTextHolder(View view, int id, int flags) {
        super(view, id);
        applyFixedColumn(view, flags, getTextSize2(), getTextView());
    }

    public static void applyFixedColumn(View container, int adjustment, float size, TextView v) {
        // Nothing happens unless the view is a FixedColumnTextView and the adjustment is defined
        // by StringUtils.isUndefined.
        if (v instanceof FixedColumnTextView && !StringUtils.isUndefined(adjustment)) {
            FixedColumnTextView textView = (FixedColumnTextView) v;
            textView.setFontSize(size);
            textView.setPercent(adjustment);

            // Only a container that implements CountProvider becomes the width source.
            if (container instanceof CountProvider) {
                textView.setWidthSource((CountProvider) container);
            }
        }
    }

    public void setColumnWidth(int width) {
        TextView textView = getTextView();
        // For any other TextView type, the width is ignored.
        if (textView instanceof FixedColumnTextView) {
            ((FixedColumnTextView) textView).setColumnWidth(width);
        }
    }
}
