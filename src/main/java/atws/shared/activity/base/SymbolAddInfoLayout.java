/*
 * Narrows a row of symbol and extra-info views by taking the whole overflow from the last
 * shrinkable child first and moving towards the first, never below a minimum width read in
 * density-independent pixels from the min_child_width_dip attribute.
 */
package atws.shared.activity.base;

import app.resources.ColorRes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.util.BaseUIUtil;

/**
 * Specific {@link ShrinkedLinearLayout} to layout symbol and additional info view. Children are shrunk starting from the
 * last one, each keeping at least {@link #minChildWidth} pixels.
 */
public class SymbolAddInfoLayout extends ShrinkedLinearLayout {

    public SymbolAddInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * Minimum width (in scaled pixels, DPI = [density_independent_pixels] * [scale_factor]) for a child view.
     */
    public int minChildWidth = 10;

    /**
     * Helper method to simply simplify logic w/o checking null manually
     */
    public static String emptyIfNull(String str) {
        return (str == null ? "" : str);
    }

    @Override
    public void distributeWidth(int heightSpecMode, int widthSpecSize, int squeezedButMeasuredWidth, int fixedWidth) {
        // onMeasure's arguments make this the overflow. Example: overflow 50, last child 40 and
        // min 10 give that child 10 and leave 20, which the child before it loses. setScale(0)
        // makes the next non-overflowing measure clear every tag.
        int shrinkWidth = widthSpecSize - squeezedButMeasuredWidth;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && isWrapOrMatch(child.getLayoutParams().width)) {
                int oldWidth = child.getMeasuredWidth();
                // Once the overflow is used up, earlier children lose any old tag and keep their
                // measured width.
                if (shrinkWidth == 0) {
                    child.setTag(ColorRes.shrinked_width_tag, null);
                } else {
                    int newWidth = Math.max(oldWidth - shrinkWidth, minChildWidth);
                    child.setTag(ColorRes.shrinked_width_tag, newWidth);
                    child.measure(View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY), heightSpecMode);
                    getBaselineCache().remove(i);
                    shrinkWidth -= (oldWidth - newWidth);
                    setScale(0);
                }
            }
        }
    }

    public final void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        float minChildWidthDip = minChildWidth;
        int sz = attrs.getAttributeCount();
        for (int i = 0; i < sz; i++) {
            String attrName = emptyIfNull(attrs.getAttributeName(i));

            // Only the attribute name is compared, whatever its namespace.
            if (MINE_CHILD_WIDTH_ATTR.equals(attrName)) {
                minChildWidthDip = attrs.getAttributeFloatValue(i, minChildWidthDip);
            }
        }
        // Converts dp to pixels with rounding, e.g. 10 dp at factor 2 gives 20 px; with null attrs
        // the initial 10 is never scaled.
        minChildWidth = (int) (minChildWidthDip * BaseUIUtil.getScaleFactor() + 0.5f);
    }

    private static final String MINE_CHILD_WIDTH_ATTR = "min_child_width_dip";
}
