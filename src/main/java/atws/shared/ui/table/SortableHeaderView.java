/*
 * Column header text view that draws a small triangular sort arrow over its text line while
 * sorting is active. applyArrowState sets the arrow's fill color, direction and border, and a
 * nonzero color turns the arrow on. animateColor does the same, then after a delay fades the fill
 * to a second color. onDraw finds where the text line lies for the current gravity and layout
 * direction, and SortArrow draws the triangle centered over that line using the header's own
 * paint, resized for the call.
 */
package atws.shared.ui.table;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import resources.StringResources;
import app.resources.ColorIds;
import app.resources.DimenRes;

import atws.shared.util.BaseUIUtil;

public class SortableHeaderView extends AdjustableTextView {
    /**
     * True whenever the last applied fill color was nonzero; only then does onDraw draw an arrow.
     */
    public boolean sortActive = false;
    public SortArrow arrow;
    public ValueAnimator animator;

    public SortableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initArrow(context);
    }

    public void animateColor(int v0, int v1, Boolean ascending, boolean arrowHasBorder) {
        // A running animation is stopped first, with its listeners removed, so it cannot repaint
        // the arrow in an older color.
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        applyArrowState(v0, ascending, arrowHasBorder);
        animator = ValueAnimator.ofArgb(v0, v1);
        // The arrow shows v0 at once and keeps it for 5000 ms before fading to v1 over 350 ms;
        // sortActive stays as set from v0.
        animator.setDuration(350);
        animator.setStartDelay(5000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final Integer color = (Integer)animation.getAnimatedValue();
                SortArrow.applyFillColor(getArrow(SortableHeaderView.this), color);
                SortableHeaderView.this.invalidate();
            }
        });
        animator.start();
    }

    public final void initArrow(Context context) {
        arrow = new SortArrow(context);
    }

    public void applyArrowState(final int color, final Boolean ascending, final boolean showBorder) {
        sortActive = color != 0;

        SortArrow.applyFillColor(arrow, color);
        SortArrow.applyAscending(arrow, ascending);
        SortArrow.applyShowBorder(arrow, showBorder);
    }

    @Override
    public void onDetachedFromWindow() {
        // Listeners are removed before end(), so jumping to the final value does not invalidate a
        // detached view.
        if (animator != null && animator.isStarted()) {
            animator.removeAllUpdateListeners();
            animator.end();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean isRtl = BaseUIUtil.isRtlLayout();
        if(sortActive)
        {
            Layout layout = getLayout();
            // Only the horizontal gravity bits decide the arrow position; vertical bits are masked
            // off.
            int gravity = getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
            int arrowPos;
            if (gravity == Gravity.CENTER_HORIZONTAL)
            {
                // Centered text: the arrow base is the left compound padding plus the left edge of
                // the first line in the layout.
                arrowPos = getCompoundPaddingLeft() + (isRtl
                        ? (int)layout.getLineLeft(0)
                        : (int)layout.getPrimaryHorizontal(0));
            }
            else
            {
                // START, or LEFT/RIGHT resolving to the start side of the layout direction
                boolean isAtStart = gravity == Gravity.START
                        || (gravity == Gravity.LEFT && !isRtl)
                        || (gravity == Gravity.RIGHT && isRtl);
                if (isAtStart)
                {
                    // In RTL the line's left edge is the view width minus start padding and line
                    // width; for width 200, padding 8 and line width 60 the arrow base is 132.
                    arrowPos = isRtl
                            ? (int)(getWidth() - (getPaddingStart() + layout.getLineWidth(0)))
                            : getPaddingStart();
                }
                else
                {

                    // End-aligned text: in LTR the base is the view width minus end padding and
                    // line width; in RTL the line's left edge sits at the end padding.
                    arrowPos = isRtl
                            ? getPaddingEnd()
                            : (int)(getWidth() - (getPaddingEnd() + layout.getLineWidth(0)));
                }
            }
            // The line width is passed as headerWidth, so the arrow is centered over the first
            // text line.
            SortArrow.renderArrow(arrow, canvas, arrowPos, (int) layout.getLineWidth(0), this);
        }
    }

    public static SortableHeaderView.SortArrow getArrow(SortableHeaderView sortableHeaderView) {
        return sortableHeaderView.arrow;
    }

    public static class SortArrow {
        public final Path arrowPath = new Path();
        public final Paint arrowPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint borderPainter = new Paint();
        public final int arrowWidth;
        public final int arrowDistanceY;
        public final float arrowBorderWidth;
        public final int arrowTopOffset;
        public final int arrowInitialOffset;
        public final int arrowBorderOffset;
        /**
         * textSize and headerHeight only set the vertical span that places a descending arrow's
         * tip.
         */
        public final int textSize;
        public final int headerHeight;
        public Boolean ascending;
        public boolean showBorder;

        public SortArrow(Context context) {
            super();
            borderPainter.setColor(BaseUIUtil.getThemeColor(context, ColorIds.textColor));
            arrowWidth = BaseUIUtil.dpToPx(6);
            arrowDistanceY = BaseUIUtil.dpToPx(3);
            arrowTopOffset = BaseUIUtil.dpToPx(3);
            arrowBorderWidth = BaseUIUtil.dpToPx(1);
            arrowInitialOffset = BaseUIUtil.dpToPx(1);
            arrowBorderOffset = BaseUIUtil.dpToPx(1);
            textSize = StringResources.getDimensionPixelSize(DimenRes.sortArrowTextSize);
            headerHeight = 2 * StringResources.getDimensionPixelSize(DimenRes.headerPadding);
        }

        public static void applyShowBorder(SortableHeaderView.SortArrow arrow, boolean showBorder) {
            arrow.setShowBorder(showBorder);
        }

        public static void applyFillColor(SortableHeaderView.SortArrow arrow, int color) {
            arrow.setFillColor(color);
        }

        public static void renderArrow(SortableHeaderView.SortArrow arrow, Canvas c, int arrowBasePosition, int headerWidth, TextView headerTextView) {
            arrow.drawArrow(c, arrowBasePosition, headerWidth, headerTextView);
        }

        public static void applyAscending(SortableHeaderView.SortArrow arrow, Boolean ascending) {
            arrow.setAscending(ascending);
        }

        public void drawArrow(final Canvas c, final int arrowBasePosition, final int headerWidth, final TextView headerTextView) {
            final Paint tp = headerTextView.getPaint();
            // The TextView's own paint is borrowed; its size is restored at the end, or the header
            // text would draw at the arrow's size.
            float prevTextSize = tp.getTextSize();
            tp.setTextSize(textSize);
            Paint.FontMetrics fontMetrics = tp.getFontMetrics();
            // Height of a line at the arrow text size plus both header paddings; a descending
            // arrow's tip sits near its bottom.
            float textHeight = headerHeight + Math.abs(fontMetrics.top) + fontMetrics.bottom;

            int headersTop = Math.abs(headerTextView.getTop());
            // A null direction is drawn like descending.
            boolean ascendingTrue = ascending != null && ascending;
            // Ascending: tip arrowTopOffset below the header top and base arrowDistanceY lower,
            // pointing up; descending mirrors this from the bottom of textHeight, pointing down.
            float arrowTopEdge = ascendingTrue
                    ? headersTop + arrowTopOffset
                    : headersTop + textHeight - arrowTopOffset;
            float arrowDistance = ascendingTrue
                    ? arrowTopEdge + arrowDistanceY
                    : arrowTopEdge - arrowDistanceY;

            // Centers the arrow over the line: with line width 60 and an arrowWidth of 12 px,
            // arrowLeft is 24, so the base runs from arrowBasePosition + 24 to + 36.
            int arrowLeft = (headerWidth - (arrowWidth)) / 2;
            int arrowStartXviaY = arrowBasePosition + arrowLeft;
            int arrowEndXviaY = arrowStartXviaY + arrowWidth;
            arrowPath.reset();
            arrowPath.moveTo(arrowStartXviaY, arrowDistance);
            arrowPath.lineTo(arrowEndXviaY, arrowDistance);
            arrowPath.lineTo(arrowStartXviaY + arrowWidth / 2.f, arrowTopEdge);
            arrowPath.lineTo(arrowStartXviaY, arrowDistance);
            arrowPath.close();
            c.drawPath(arrowPath, arrowPainter);
            // The border is two thin bars, one on each side of the triangle, spanning its height
            // shrunk by arrowBorderOffset at both ends and set off from it by arrowInitialOffset.
            if(showBorder) {
                final float arrowBorderTopY = arrowDistance  + (ascendingTrue  ? arrowBorderOffset : -arrowBorderOffset);
                final float arrowBorderBottomY = arrowTopEdge  + (ascendingTrue  ? -arrowBorderOffset : arrowBorderOffset);
                final float topArrowBorder = ascendingTrue ? arrowBorderBottomY : arrowBorderTopY;
                final float bottomArrowBorder = ascendingTrue ? arrowBorderTopY : arrowBorderBottomY;
                final float left = arrowStartXviaY - arrowInitialOffset - arrowBorderWidth;
                c.drawRect(left, topArrowBorder, arrowStartXviaY - arrowInitialOffset, bottomArrowBorder, borderPainter);
                final float right = arrowEndXviaY + arrowInitialOffset + arrowBorderWidth;
                c.drawRect(arrowEndXviaY + arrowInitialOffset, topArrowBorder, right, bottomArrowBorder, borderPainter);
            }
            tp.setTextSize(prevTextSize);
        }

        public void setShowBorder(boolean showBorder) {
            this.showBorder = showBorder;
        }

        public void setFillColor(int color) {
            arrowPainter.setColor(color);
        }

        public void setAscending(Boolean ascending) {
            this.ascending = ascending;
        }
    }
}
