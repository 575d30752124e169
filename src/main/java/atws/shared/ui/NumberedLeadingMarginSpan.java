/*
 * Draws a text label in the leading margin on top of the fixed-width indent that
 * LeadingMarginSpan.Standard reserves. The label starts as "0", and setLabel turns a number such
 * as 3 into "3.".
 */
package atws.shared.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class NumberedLeadingMarginSpan extends LeadingMarginSpan.Standard {

    public String m_label;

    public NumberedLeadingMarginSpan(int offset) {
        super(offset);
        m_label = "0";
    }

    public void setLabel(int number) {
        m_label = Integer.toString(number) + ".";
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                  int top, int baseline, int bottom,
                                  CharSequence text, int start, int end,
                                  boolean first, Layout layout) {

        // This method runs for every line the span covers, so the label is drawn only on the line
        // where the span starts.
        if (((Spanned) text).getSpanStart(this) == start) {
            Paint.Align oldAlign = null;
            // For right-to-left lines (dir < 0) the label is right-aligned at x. Only an earlier
            // LEFT alignment is saved and put back afterwards.
            if (dir < 0) {
                final Paint.Align align = p.getTextAlign();
                oldAlign = Paint.Align.LEFT == align ? align : null;
                p.setTextAlign(Paint.Align.RIGHT);
            }
            c.drawText(m_label, x, baseline, p);
            if (oldAlign != null) {
                p.setTextAlign(oldAlign);
            }
        }
    }
}
