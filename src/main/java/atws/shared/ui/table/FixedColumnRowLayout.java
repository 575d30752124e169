/*
 * Lays out one table row as a view group with two kinds of children. Children marked fixed are
 * placed after fixedColumnWidth plus the start padding and never move horizontally. The other
 * children are shifted by scrollOffset, unless no visible child is fixed. A non-fixed child closes
 * a line: fixed children that come before it share its top, and the tallest of them sets the line
 * height before the next line starts below. onMeasure settles rtl, screenWidth and fixedView,
 * which onLayout then uses. Because onLayout unboxes rtl, it relies on onMeasure having run first.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.component.VisibilityToggle;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;

public class FixedColumnRowLayout extends ViewGroup implements VisibilityToggle, DividerItemDecoration2.DividerAware {
    /**
     * Horizontal shift for non-fixed children; it is ignored when allChildrenScrollable is true.
     */
    public int scrollOffset;
    /**
     * Filled lazily from ScreenMetrics on the first measure when still 0; it is the exact width
     * given to MATCH_PARENT non-fixed children.
     */
    public int screenWidth;
    /**
     * The first visible non-fixed child, replaced by any later pinned one; getFixedWidth reports
     * its measured width.
     */
    public View fixedView;
    public int fixedColumnWidth;
    /**
     * Null until onMeasure resolves it from BaseUIUtil.isRtl; after that it is cached for the
     * view's lifetime.
     */
    public Boolean rtl;
    public Paint paint = null;

    public FixedColumnRowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedColumnRowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean scrollable = true;

    /**
     * Rows that aren't scrollable ask the item decoration to omit their divider.
     */
    @Override public boolean showDivider() {
        return scrollable;
    }

    @Override
    public void setVisible(boolean toVisible) {
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            View child = getChildAt(i);
            // Forwards the request only to visible children that implement VisibilityToggle;
            // hidden children and other view types keep their state.
            if (child.getVisibility() == View.VISIBLE && child instanceof VisibilityToggle) {
                ((VisibilityToggle)child).setVisible(toVisible);
            }
        }
    }

    public void setFixedColumnWidth(int fixedColumnWidth) {
        this.fixedColumnWidth = fixedColumnWidth;
    }

    @Override
    public boolean checkLayoutParams(LayoutParams p) {
        // Accepts only FixedColumnLayoutParams, since measure and layout cast to that type;
        // other params are converted through generateLayoutParams.
        return p instanceof FixedColumnLayoutParams;
    }

    @Override
    public FixedColumnLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FixedColumnLayoutParams(getContext(), attrs);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public FixedColumnLayoutParams generateLayoutParams(LayoutParams p) {
        return new FixedColumnLayoutParams(p);
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public static class FixedColumnLayoutParams extends MarginLayoutParams {
        public boolean pinned;
        public boolean fixed;

        public FixedColumnLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public FixedColumnLayoutParams(LayoutParams source) {
            super(source);
        }

        // A pinned child is preferred as the fixed view
        public void setPinned(boolean value) {
            pinned = value;
        }

        public boolean isPinned() {
            return pinned;
        }

        public void setFixed(boolean value) {
            fixed = value;
        }

        public boolean isFixed() {
            return fixed;
        }
    }

    /**
     * Sets the fixed flag, not the pinned one; the cast throws if the view's params are of another
     * type.
     */
    public static void markFixedPinned(final View view) {
        FixedColumnLayoutParams params = (FixedColumnLayoutParams) view.getLayoutParams();
        params.setFixed(true);
    }

    /**
     * Sets the pinned flag, and does nothing when the params are of another type.
     */
    public static void markFixed(final View view) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof FixedColumnLayoutParams) {
            ((FixedColumnLayoutParams)layoutParams).setPinned(true);
        }
    }

    /**
     * True when no visible child is fixed, including a row with no visible children.
     */
    public boolean allChildrenScrollable() {
        int cnt = getChildCount();
        for (int i = cnt - 1; i >= 0; i--) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE)
                continue;
            if (((FixedColumnLayoutParams) v.getLayoutParams()).isFixed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves only non-fixed visible children, so fixed children stay put while a horizontal scroll
     * is applied directly without a new layout.
     */
    public void offsetScrollingChildren(int offset) {
        int cnt = getChildCount();

        for (int i = 0; i < cnt; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE)
                continue;
            if (!((FixedColumnLayoutParams)v.getLayoutParams()).isFixed()) {
                v.offsetLeftAndRight(offset);
            }
        }
    }


    /**
     * Widest fixed visible child, margins included; 0 when there are no fixed children.
     */
    public int getHorizontalScrollRange() {
        int scrollRange = 0;
        int cnt = getChildCount();
        for (int i = cnt - 1; i >= 0; i--) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE)
                continue;
            final FixedColumnLayoutParams lp = (FixedColumnLayoutParams) v.getLayoutParams();
            if (lp.isFixed()) {
                scrollRange = Math.max(v.getWidth() + lp.leftMargin + lp.rightMargin, scrollRange);
            }
        }
        return scrollRange;
    }

    public int getFixedWidth() {
        return fixedView != null ? fixedView.getMeasuredWidth() : 0;
    }

    // return either right or left coordinate of last fixed item
    public int getScrollableEnd() {
        final boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // The sentinel lies just outside the row (-1 for LTR, screenWidth + 1 for RTL) and is
        // returned when no visible child is fixed.
        int offset = rtl ? screenWidth + 1 : -1;
        int cnt = getChildCount();
        for (int i = cnt - 1; i >= 0; i--) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE)
                continue;
            final FixedColumnLayoutParams lp = (FixedColumnLayoutParams) v.getLayoutParams();
            if (lp.isFixed()) {
                // LTR keeps the largest right edge plus the right margin; RTL keeps the smallest
                // left edge minus the left margin.
                int clientOffset = rtl ? v.getLeft() - lp.leftMargin : v.getRight() + lp.rightMargin;
                offset = rtl ? Math.min(clientOffset, offset) : Math.max(clientOffset, offset);
            }
        }
        return offset;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int cnt = getChildCount();

        int startOffset = rtl ? getWidth() - getPaddingStart() : getPaddingStart();
        int ypos = 0;

        int fixedWidth = fixedColumnWidth;
        boolean allScrollable = allChildrenScrollable();
        int paddingStart = getPaddingStart();

        int rowHeight = 0;
        for (int i = 0; i < cnt; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            final FixedColumnLayoutParams lp = (FixedColumnLayoutParams) v.getLayoutParams();
            int width = v.getMeasuredWidth();
            int height = v.getMeasuredHeight();

            boolean fixed = lp.isFixed();

            // A MATCH_PARENT non-fixed child is laid out at least screenWidth wide, even when it
            // measured narrower.
            if (!fixed && lp.width == LayoutParams.MATCH_PARENT) {
                width = Math.max(width, screenWidth);
            }

            int left, right;

            if (rtl) {
                right = startOffset - lp.rightMargin;
                // In RTL, positions count leftward from the end edge. A fixed child gives up
                // fixedColumnWidth + paddingStart; a non-fixed child gives up scrollOffset unless
                // every child scrolls.
                right -= fixed ? (fixedWidth + paddingStart) : allScrollable ? 0 : scrollOffset;
                left = right - width;
            } else {
                left = startOffset + lp.leftMargin;
                // Example for LTR with paddingStart 8, fixedColumnWidth 100 and scrollOffset 30: a
                // fixed child without margins starts at 8 + 108 = 116, and a non-fixed child
                // starts at 8 - 30 = -22, or at 8 when all children scroll.
                left += fixed ? (fixedWidth + paddingStart) : allScrollable ? 0 : -scrollOffset;
                right = left + width;
            }

            int top = ypos + lp.topMargin;
            v.layout(left, top, right, top + height);
            rowHeight = Math.max(height + lp.topMargin + lp.bottomMargin, rowHeight);
            // Only a non-fixed child advances ypos, so the fixed children before it share its
            // line.
            if (!fixed) {
                if (fixedView == null || lp.isPinned()) {
                    fixedView = v;
                }
                ypos += rowHeight;
                rowHeight = 0;
            }
        }
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (rtl == null)
            rtl = BaseUIUtil.isRtl();
        // The direction is applied to this view and to every child, gone children included,
        // because the loop sets it before the visibility check.
        setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        int cnt = getChildCount();
        int maxWidth = 0;  // fixed children
        int maxScrollableWidth = 0;
        int maxHeight = 0;
        int maxRowHeight = 0;

        final boolean allScrollable = allChildrenScrollable();
        // This UNSPECIFIED spec is also used as the width spec for fixed children, so they measure
        // at their natural width.
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (screenWidth == 0)
            screenWidth = ScreenMetrics.getWidth(getContext());
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY);

        for (int i = 0; i < cnt; i++) {
            View v = getChildAt(i);
            v.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            if (v.getVisibility() == GONE)
                continue;
            FixedColumnLayoutParams lp = (FixedColumnLayoutParams) v.getLayoutParams();

            boolean fixed = lp.isFixed();
            int widthSpec = childHeightMeasureSpec;
            if (!fixed) {
                // A positive width is exact, MATCH_PARENT gets the screen width exactly, and any
                // other width stays UNSPECIFIED.
                if (lp.width > 0)
                    widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                else if (lp.width == LayoutParams.MATCH_PARENT)
                    widthSpec = childWidthMeasureSpec;
            }

            int heightSpec = childHeightMeasureSpec;
            // Heights are exact only for a positive layout height; otherwise children choose their
            // own.
            if (lp.height > 0)
                heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);

            v.measure(widthSpec, heightSpec);

            final int width = v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            final int height = v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            if (fixed) {
                maxWidth = Math.max(width, maxWidth);
            } else {
                if (fixedView == null || lp.isPinned()) {
                    fixedView = v;
                }
                maxScrollableWidth = Math.max(width, maxScrollableWidth);
            }

            maxRowHeight = Math.max(height, maxRowHeight);
            // As in onLayout, the line height is added to the total only when a non-fixed child
            // closes the line.
            if (!fixed) {
                maxHeight += maxRowHeight;
                maxRowHeight = 0;
            }
        }

        // With no fixed children the row is as wide as its widest child but never narrower than
        // the screen; otherwise it is the fixed column plus the widest fixed child.
        if(allScrollable)
            maxWidth = Math.max(maxScrollableWidth, screenWidth);
        else
            maxWidth = fixedColumnWidth + maxWidth;
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }
}
