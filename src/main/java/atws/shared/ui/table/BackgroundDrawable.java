/*
 * Fills a rectangle in bgColor behind a host text view. The drawable bounds are inset by the
 * view's paddings and, for START or END gravity, narrowed to the width of the text on that side,
 * mirrored in right-to-left layouts. The host supplies the text view and the text width through
 * BackgroundHost.
 */
package atws.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import atws.shared.ui.BaseDrawable;
import atws.shared.util.BaseUIUtil;

public class BackgroundDrawable extends BaseDrawable {
    public final BackgroundHost bh;
    public int bgColor;
    public final Rect bounds = new Rect();
    public Boolean rtl;

    public BackgroundDrawable(final BackgroundHost bh_) {
        bh = bh_;
    }

    public void setColor(final int color) {
        bgColor = color;
    }

    @Override
    public void draw(final Canvas canvas) {
        // Layout direction is read on the first draw and reused afterwards.
        if (rtl == null) {
            rtl = BaseUIUtil.isRtl();
        }
        // Color 0 draws nothing.
        if (bgColor != 0) {
            copyBounds(bounds);
            if ((bh != null) && (bh.getTextViewForBg() != null)) {
                final TextView t = bh.getTextViewForBg();
                bounds.right -= t.getPaddingRight();
                bounds.left += t.getPaddingLeft();
                bounds.bottom -= t.getPaddingBottom();
                bounds.top += t.getPaddingTop();
                if ((t.getGravity() & Gravity.END) == Gravity.END) {
                    if (rtl)    //gravity is right and rtl is on - change to gravity left
                    {
                        bounds.right = Math.max((int) (bounds.left + bh.measureWidth()), 0);
                    } else {
                        // Example: bounds 0..100, paddings 5, text width 30, END gravity in
                        // left-to-right: the fill spans 65..95.
                        bounds.left = Math.max((int) (bounds.right - bh.measureWidth()), 0);
                    }
                } else if ((t.getGravity() & Gravity.START) == Gravity.START) {
                    if (rtl) {
                        bounds.left = Math.max((int) (bounds.right - bh.measureWidth()), 0);
                    } else {
                        bounds.right = Math.max((int) (bounds.left + bh.measureWidth()), 0);
                    }
                }

                // Keeps the rectangle from inverting when the paddings or the text width exceed
                // the bounds.
                if (bounds.right < bounds.left) {
                    bounds.right = bounds.left;
                }
                if (bounds.bottom < bounds.top) {
                    bounds.bottom = bounds.top;
                }
            }
            paint.setColor(bgColor);
            canvas.drawRect(bounds, paint);
        }

    }

    /**
     * Supplies the view whose paddings and gravity shape the fill, and the width of its text.
     */
    public interface BackgroundHost {
        TextView getTextViewForBg();

        float measureWidth();
    }
}
