/*
 * Lays children out in one horizontal row and, when their natural widths overflow the space,
 * narrows the wrap-content and match-parent ones. onMeasure measures each child once, then
 * adjustChildWidths either shrinks through sumFixedWidths and distributeWidth, storing each new
 * width in the shrinked_width_tag view tag, or gives leftover space to match-parent children and
 * clears stale tags. onLayout reads widths through getChildWidth, so a tag overrides the measured
 * width. Children are aligned on a row baseline computed in onMeasure, and a cache keyed by child
 * position fills in for children that report no baseline.
 */
package atws.shared.activity.base;

import app.resources.ColorRes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import atws.shared.ui.component.Dismissable;

import java.util.HashMap;
import java.util.Map;

/**
 * Horizontal layout which shrinks children with width = LayoutParams.WRAP_CONTENT or LayoutParams.MATCH_PARENT when the
 * children don't fit into the available width. The shrunk width is kept in a view tag and used instead of the child's
 * measured width during layout.
 */
public class ShrinkedLinearLayout extends ViewGroup implements Dismissable {

    /**
     * Resolved on the first layout and then kept, so a later change of layout direction is not
     * picked up.
     */
    public Boolean rtl;
    /**
     * Row baseline set at the end of every onMeasure; it is -1 only before the first measure.
     */
    public int baseline = -1;
    // Child view position => baseline mapping
    public Map<Integer, Integer> baselineCache = new HashMap<>();
    /**
     * Ratio used by the last shrink; 1 means no shrink is in effect, and any other value makes the
     * next non-overflowing measure clear all width tags.
     */
    public double m_scale = 1;
    public Paint paint = null;

    public ShrinkedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @return cache of child position to its last known baseline, used when a child reports no baseline.
     */
    public Map<Integer, Integer> getBaselineCache() {
        return baselineCache;
    }

    /**
     * Clears the baseline cache and passes the dismissal up to a Dismissable parent, so nested
     * layouts clear in a chain.
     */
    @Override
    public void dismiss() {
        baselineCache.clear();
        ViewParent parent = getParent();
        if (parent instanceof Dismissable) {
            ((Dismissable) parent).dismiss();
        }
    }

    public static boolean isWrapOrMatch(int dimen) {
        return dimen == LayoutParams.WRAP_CONTENT || dimen == LayoutParams.MATCH_PARENT;
    }

    /**
     * A stored shrunk width overrides the measured width until stretchMatchWidthChildren clears
     * the tag.
     */
    public final int getChildWidth(View child) {
        Object tmp = child.getTag(ColorRes.shrinked_width_tag);
        return tmp == null ? child.getMeasuredWidth() : (Integer) tmp;
    }

    /**
     * Only visible children with MATCH_PARENT width count; with zero, neither stretching nor
     * onLayout hands out extra space.
     */
    public final int countMatchWidthChildren() {
        int count = 0;
        for (int i = 0, sz = getChildCount(); i < sz; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                if (lp.width == LayoutParams.MATCH_PARENT)
                    count++;
            }
        }
        return count;
    }

    // Shrinks when the available width is less than the measured width, otherwise stretches match width children
    public final void adjustChildWidths(int heightSpecMode, int widthSpecSize, int squeezedButMeasuredWidth) {
        // onMeasure passes the children's natural width sum as widthSpecSize and the space left
        // for them as squeezedButMeasuredWidth, so this branch runs when the children overflow.
        if (squeezedButMeasuredWidth < widthSpecSize) {
            sumFixedWidths(heightSpecMode, widthSpecSize, squeezedButMeasuredWidth);
        } else {
            stretchMatchWidthChildren(heightSpecMode, widthSpecSize, squeezedButMeasuredWidth);
        }
    }

    /**
     * Each visible match-parent child is measured again at its measured width plus an equal share
     * of the spare space; integer division drops the remainder, so 25 px over 2 children gives 12
     * each.
     */
    public final void stretchMatchWidthChildren(int heightSpecMode, int widthSpecSize, int squeezedButMeasuredWidth) {
        int matchWidthChildren = countMatchWidthChildren();
        if (matchWidthChildren > 0) {
            int childWidth = (squeezedButMeasuredWidth - widthSpecSize);
            if (childWidth > 0) {
                childWidth /= matchWidthChildren;
                if (childWidth > 0) {
                    for (int i = 0, sz = getChildCount(); i < sz; i++) {
                        View child = getChildAt(i);
                        if (child.getVisibility() != View.GONE) {
                            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                            if (lp.width == LayoutParams.MATCH_PARENT) {
                                // measureChild builds the child spec from lp.width, so the width
                                // is set to a concrete value to force an EXACTLY spec and then
                                // restored, keeping the child counted as MATCH_PARENT.
                                final int real = lp.width;
                                lp.width = child.getMeasuredWidth() + childWidth;
                                int childHeightSpec = lp.height;
                                if (childHeightSpec == LayoutParams.MATCH_PARENT) {
                                    childHeightSpec = heightSpecMode;
                                }
                                measureChild(child, MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), childHeightSpec);
                                lp.width = real;
                            }
                        }
                    }
                }
            }
        }
        // Tags left by an earlier shrink would keep children narrow in onLayout, so all of them
        // are cleared once the scale is not 1.
        if (m_scale != 1) {
            m_scale = 1;
            for (int i = 0, sz = getChildCount(); i < sz; i++) {
                getChildAt(i).setTag(ColorRes.shrinked_width_tag, null);
            }
        }
    }

    /**
     * Each valid baseline is cached by child index, and the cached one is returned when the child
     * reports -1. The result is -1 only when neither exists.
     */
    public final int getChildBaseline(int position, View child) {
        int baseline = child.getBaseline();
        if (baseline == -1) {
            Integer cached = baselineCache.get(position);
            if (cached != null)
                baseline = cached;
        } else {
            baselineCache.put(position, baseline);
        }
        return baseline;
    }

    public ShrinkedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Explicit pixel widths of visible children are totalled; this class never shrinks them, and
     * they are left out of the scaling ratio.
     */
    public final void sumFixedWidths(int heightSpecMode, int widthSpecSize, int squeezedButMeasuredWidth) {
        int fixedWidth = 0;
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            MarginLayoutParams lp = (MarginLayoutParams) getChildAt(i).getLayoutParams();
            if (getChildAt(i).getVisibility() != View.GONE && !isWrapOrMatch(lp.width))
                fixedWidth += lp.width;
        }
        distributeWidth(heightSpecMode, widthSpecSize, squeezedButMeasuredWidth, fixedWidth);
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Every child's params are cast to MarginLayoutParams, so defaults and conversions produce
        // that type; when checkLayoutParams returns false, ViewGroup converts foreign params
        // through generateLayoutParams(LayoutParams).
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public int getBaseline() {
        return baseline;
    }

    /**
     * Scales each visible wrap or match child by (available - fixed) / (natural - fixed). Example:
     * 300 px available, one fixed child of 100 and two wrap children of 150 give 200 / 300. The
     * first wrap child becomes 100, and the last gets 300 - 200 = 100.
     */
    public void distributeWidth(int heightSpecMode, int widthSpecSize, int squeezedButMeasuredWidth, int fixedWidth) {
        int realWidthSum = squeezedButMeasuredWidth - fixedWidth;
        m_scale = realWidthSum / (double) (widthSpecSize - fixedWidth);
        int currWidth = 0;
        for (int i = 0, sz = getChildCount(); i < sz; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int oldWidth = child.getMeasuredWidth();
                LayoutParams lp = child.getLayoutParams();
                if (isWrapOrMatch(lp.width)) {
                    int adjustedWidth = (int) (oldWidth * m_scale);
                    // The last index takes what is left, absorbing truncation from the int cast,
                    // but only when that child is visible and shrinkable.
                    if (i == sz - 1) {
                        adjustedWidth = squeezedButMeasuredWidth - currWidth;
                    }
                    if (adjustedWidth != oldWidth) {
                        child.setTag(ColorRes.shrinked_width_tag, adjustedWidth);
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(adjustedWidth, View.MeasureSpec.EXACTLY);
                        int heightSpec = (lp.height == LayoutParams.MATCH_PARENT ? heightSpecMode : lp.height);
                        child.measure(widthSpec, heightSpec);
                        // A new width can move the child's baseline, so the cached value for this
                        // position is dropped.
                        baselineCache.remove(i);
                    }
                    currWidth += adjustedWidth;
                } else {
                    currWidth += oldWidth;
                }
            }
        }
    }

    public void setScale(double scale) {
        m_scale = scale;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int base) {
        if (rtl == null) {
            rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        int childLeft = 0;
        int extraWidthPerMatchChild = 0;
        int childCount = getChildCount();
        // The cache is keyed by child index, so whenever its size differs from the child count it
        // is cleared rather than kept with possibly stale positions.
        if (childCount > 0 && !baselineCache.isEmpty() && childCount != baselineCache.size()) {
            baselineCache.clear();
        }
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // The first pass totals the widths and margins of visible children to find the
                // spare width.
                childLeft += getChildWidth(child);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                childLeft += (lp.leftMargin + lp.rightMargin);
            }
        }

        int heightToUse = (base - t);

        int matchWidthChildren = countMatchWidthChildren();
        if (matchWidthChildren > 0) {
            // Spare width is the layout width minus the children and their margins; only
            // match-parent children get it, split evenly with the remainder dropped.
            int extraWidth = (r - l) - childLeft;
            if (extraWidth > 0) {
                extraWidthPerMatchChild = extraWidth / matchWidthChildren;
            }
        }

        // Placement starts at the left padding for LTR, or at the right edge minus the right
        // padding for RTL, and then moves leftwards.
        childLeft = (rtl ? (getWidth() - getPaddingRight()) : getPaddingLeft());
        for (int i = 0; i < childCount; i++) {
            int childWidth;
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                boolean forceHeightMatch = lp.height == LayoutParams.MATCH_PARENT;
                childWidth = getChildWidth(child);
                int loadedHeight = child.getMeasuredHeight();
                int childHeight = (forceHeightMatch ? heightToUse : loadedHeight);
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    childWidth += extraWidthPerMatchChild;
                }
                int actualBase = getChildBaseline(i, child);
                // Children with a baseline are aligned to the row baseline, e.g. row 30 and child
                // 20 give top 10; without one, match-height children start at 0 and others are
                // centred vertically.
                int childTop = (actualBase == -1 ? (forceHeightMatch ? 0 : (heightToUse - loadedHeight) / 2) : baseline - actualBase);
                int childStart = (rtl ? (childLeft - lp.rightMargin) : (childLeft + lp.leftMargin));
                int left = (rtl ? childStart - childWidth : childStart);
                int right = (rtl ? childStart : childStart + childWidth);
                child.layout(left, childTop, right, childTop + childHeight);
                childLeft = (rtl ? (childLeft - ((childWidth + lp.leftMargin + lp.rightMargin))) : (childLeft + childWidth + lp.leftMargin + lp.rightMargin));
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Horizontal padding plus, below, each visible child's margins; this is subtracted from
        // the row width to give the space for the children themselves.
        int extra = getPaddingLeft() + getPaddingRight();
        int childCount = getChildCount();
        int maxHeight = 0;
        int currWidthSum = 0;
        int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                MarginLayoutParams clp = (MarginLayoutParams) child.getLayoutParams();
                int width = clp.width;
                // -2 and -1 are WRAP_CONTENT and MATCH_PARENT. An explicit width gets an AT_MOST
                // spec of that size, while flexible children are measured unconstrained in both
                // directions to learn their natural size before any shrink.
                if (width != -2 && width != -1) {
                    int childWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
                    int height = clp.height;
                    // A match-parent height takes the parent's height spec directly; any other
                    // height value is passed as it is.
                    if (height == -1) {
                        height = heightMeasureSpec;
                    }
                    child.measure(childWidthSpec, height);
                } else {
                    child.measure(unspecifiedSpec, unspecifiedSpec);
                }

                int w = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                maxHeight = Math.max(childHeight, maxHeight);
                currWidthSum += w;
                extra += (clp.leftMargin + clp.rightMargin);
            }
        }
        int width = resolveSize(currWidthSum + extra, widthMeasureSpec);
        int height = resolveSize(maxHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Example: a 300 px row with 20 px of padding and margins leaves 280 px, so children
        // totalling 350 px are shrunk and children totalling 250 px are stretched.
        adjustChildWidths(heightMeasureSpec, currWidthSum, width - extra);
        // baseline of the tallest child which has one
        int maxBaselineChildHeight = 0;
        int maxBaseline = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int currPos = getChildBaseline(i, child);
                int h = child.getMeasuredHeight();
                if (currPos != -1 && h > maxBaselineChildHeight) {
                    maxBaselineChildHeight = h;
                    maxBaseline = currPos;
                }
            }
        }
        // Centres the tallest child's height in the row and adds the baseline of the tallest child
        // that has one; e.g. height 50, tallest 40 and baseline 25 give 30. With no
        // baseline-bearing child this is only the centring offset.
        baseline = ((height - maxHeight) / 2) + maxBaseline;
    }
}
