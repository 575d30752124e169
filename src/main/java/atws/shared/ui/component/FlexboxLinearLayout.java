/*
 * Lays out its children in one line and flips orientation when they do not fit along the main
 * axis. onMeasure measures normally, then remeasureAfterWrap either accepts the fit or switches
 * orientation, records the failing size in measuredSize and sets wrapped. While wrapped,
 * measureWithWrap retries the original orientation only once the available size grows past
 * measuredSize. A child requesting layout clears the threshold. onLayout then sets the gravity of
 * text children according to the orientation that was chosen.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.StyleableAttrs;

/**
 * LinearLayout that tries to fit all of its children in a single line/column.
 *
 * It switches between vertical and horizontal orientation depending
 * on the children dimensions and the available size.
 */

public class FlexboxLinearLayout extends LinearLayout {

    /**
     * True while the orientation has been flipped because the children did not fit; onMeasure uses
     * it to choose between measureWithWrap and remeasureAfterWrap.
     */
    public boolean wrapped = false;
    /**
     * Dimension (width or height) that wasn't enough for the contents
     * when the orientation was last switched
     */
    public int measuredSize = 0;
    /**
     * Gravity applied to text children in vertical orientation, produced by toGravity from the XML
     * attribute.
     */
    public int gravity;

    public FlexboxLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Sums the measured heights plus top and bottom margins of non-GONE children. The cast assumes
     * LinearLayout params.
     */
    private int getChildrenMeasuredHeight() {
        int childHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                childHeight += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            }
        }
        return childHeight;
    }

    private int getChildrenMeasuredWidth() {
        int childWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                childWidth += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            }
        }
        return childWidth;
    }

    /**
     * Called only while wrapped. It takes the spec size along the axis that previously overflowed;
     * for example, if the layout is vertical it reads the width.
     */
    public final void measureWithWrap(int widthMeasureSpec, int heightMeasureSpec) {
        int size;
        int orientation;
        if (getOrientation() == HORIZONTAL) {
            size = MeasureSpec.getSize(heightMeasureSpec);
            orientation = VERTICAL;
        } else {
            size = MeasureSpec.getSize(widthMeasureSpec);
            orientation = HORIZONTAL;
        }
        // Retries only when more room is offered than last time. Example: 300 px failed before, so
        // a 400 px spec retries horizontal while 300 px does not. That keeps the layout from
        // flipping back and forth on every pass.
        if (size > measuredSize) {
            measuredSize = size;
            wrapped = false;
            setOrientation(orientation);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            remeasureAfterWrap(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Tests the current orientation against the spec size minus padding. If the children fit, the
     * threshold is cleared; otherwise the layout flips and measures again.
     */
    public final void remeasureAfterWrap(int widthMeasureSpec, int heightMeasureSpec) {
        if (getOrientation() == HORIZONTAL) {
            // compare width of children
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec) -
                    (getPaddingStart() + getPaddingEnd());
            int childrenWidth = getChildrenMeasuredWidth();
            // Fits when the children are strictly narrower, or exactly equal while a weighted
            // child can absorb the space. Example: content 300 and children 320 flips to vertical
            // with measuredSize 300. Children of exactly 300 with no weight also flip, since they
            // may have been squeezed.
            if (childrenWidth <= contentWidth &&
                    (childrenWidth != contentWidth || hasWeightedChild())) {
                // ok with the current size, reset threshold to initial state
                measuredSize = 0;
            } else {
                // Max keeps the largest size already known to be too small.
                measuredSize = Math.max(measuredSize, contentWidth);
                wrapped = true;
                setOrientation(VERTICAL);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            int contentHeight = MeasureSpec.getSize(heightMeasureSpec) -
                    (getPaddingTop() + getPaddingBottom());
            int childrenHeight = getChildrenMeasuredHeight();
            // Same fit rule as the horizontal branch, applied to heights.
            if (childrenHeight <= contentHeight &&
                    (childrenHeight != contentHeight || hasWeightedChild())) {
                measuredSize = 0;
            } else {
                measuredSize = Math.max(measuredSize, contentHeight);
                wrapped = true;
                setOrientation(HORIZONTAL);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * True if any visible child has a non-zero weight. The fit test then accepts children that
     * exactly fill the space.
     */
    public final boolean hasWeightedChild() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LinearLayout.LayoutParams params = (LayoutParams) child.getLayoutParams();
                if (params.weight != 0)
                    return true;
            }
        }
        return false;
    }


    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray obtainedAttributes = context.obtainStyledAttributes(attrs, StyleableAttrs.FlexboxLinearLayout, 0, 0);
        try {
            // -1 when the attribute is absent, which toGravity maps to its fallback.
            int gravityAttr = obtainedAttributes.getInt(StyleableAttrs.FlexboxLinearLayout_gravity, -1);
            gravity = toGravity(gravityAttr);
        } catch (Exception e) {
            // gravity stays at its default
        } finally {
            obtainedAttributes.recycle();
        }
    }

    /**
     * Maps 0 to CENTER, 1 to START and 2 to END. Any other value, including -1, gives END with
     * CENTER_VERTICAL.
     */
    public final int toGravity(int gravity){
        int resultGravity = Gravity.END | Gravity.CENTER_VERTICAL;
        switch (gravity){
            case 0:
                resultGravity = Gravity.CENTER;
                break;
            case 1:
                resultGravity = Gravity.START;
                break;
            case 2:
                resultGravity = Gravity.END;
                break;
        }
        return resultGravity;
    }


    /**
     * A child asking for layout may have changed size, so the threshold is cleared. The next
     * measureWithWrap then retries the original orientation whenever the spec size is positive.
     */
    public final void resetIfLayoutRequested() {
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View child = getChildAt(i);
            // if one of the subviews requested layout, restore to initial state
            if (child.isLayoutRequested()) {
                measuredSize = 0;
                break;
            }
        }
    }

    /*
    * Text children are centered in horizontal orientation,
    * otherwise they get the gravity from the attributes.
    * */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int orientation = getOrientation();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                // Horizontal rows center their text; stacked text uses the configured gravity.
                int layoutGravity = orientation == HORIZONTAL ? Gravity.CENTER : gravity;
                ((TextView) child).setGravity(layoutGravity);
            }
        }
    }

    /**
     * Measures with the current orientation first, because both follow-up paths read the
     * children's measured sizes.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        resetIfLayoutRequested();
        // A wrapped layout may try to unwrap; an unwrapped layout checks whether it must wrap.
        if (wrapped) {
            measureWithWrap(widthMeasureSpec, heightMeasureSpec);
        } else {
            remeasureAfterWrap(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
