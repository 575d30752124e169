/*
 * Table-cell text view that, after a text change, lays itself out again and calls dismiss() on a
 * Dismissable parent, and skips both when the shown text stays the same. A highlight-color change
 * sets forceLayout before the base class re-sets the same text, so that case still lays out.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;

import app.logging.StringUtils;

import atws.shared.ui.component.Dismissable;

/**
 * This class use for cells in table page.
 * <p/>
 * Requests a layout only when the shown text changed or a layout is forced.
 */
public class AdjustableTableCellTextView extends AdjustableTextView {
    // forces a layout on the next text change
    public boolean forceLayout = false;

    public AdjustableTableCellTextView(final Context context_, final AttributeSet attrs) {
        super(context_, attrs);
    }

    @Override
    public void onValueSelected(final int value) {
        forceLayout = true;
        super.onValueSelected(value);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        if (profiling) {
            colorizer.cellTextStat.start();
        }
        // Read before super.setText replaces it, so the masked new text can be compared with what
        // was shown.
        final CharSequence oldText = getText();
        super.setText(text, type);

        if (!StringUtils.isEqual(maskText(text), oldText) || forceLayout) {
            ViewParent parent = getParent();
            requestLayout();
            if (parent instanceof Dismissable) {
                ((Dismissable) parent).dismiss();
            }
            forceLayout = false;
        }
        if (profiling) {
            colorizer.cellTextStat.stop();
        }
    }

    @Override
    public void setVisibility(final int visibility) {
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        // Only a real change of visibility reaches the parent.
        if (oldVisibility != visibility) {
            ViewParent parent = getParent();
            if (parent instanceof Dismissable) {
                ((Dismissable) parent).dismiss();
            }
        }
    }
}
