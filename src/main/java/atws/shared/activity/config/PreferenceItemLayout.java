/*
 * Custom ViewGroup that lays out a preference row as a top row (icon, title, info icon) above a
 * summary line, with the widget frame at the trailing edge beside both rows. onMeasure measures
 * each visible child, sizes the rows with computeRowSizes, and narrows the title or summary when a
 * row is wider than allowed. onLayout then places children from the leading edge and mirrors them
 * for right-to-left layouts. Children are found by the platform title, summary and widget_frame
 * ids plus the app's preference_icon and info_icon.
 */
package atws.shared.activity.config;

import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PreferenceItemLayout extends ViewGroup {

    public PreferenceItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Places a view at its measured size with the given top-left corner.
     */
    public static void layoutAt(View view, final int left, final int top) {
        final int right = left + view.getMeasuredWidth();
        final int bottom = top + view.getMeasuredHeight();
        view.layout(left, top, right, bottom);
    }

    /**
     * Like layoutAt but with an explicit width; used for the widget frame.
     */
    public static void layoutAtWithWidth(View view, final int left, final int top, final int width) {
        final int right = left + width;
        final int bottom = top + view.getMeasuredHeight();
        view.layout(left, top, right, bottom);
    }

    /**
     * Height of the tallest visible child that is neither the summary nor the widget frame, that
     * is, the top row; onLayout puts the summary below this height.
     */
    private int getTopRowHeight() {
        int maxRowHeight = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE && child.getId() != android.R.id.summary && child.getId() != android.R.id.widget_frame) {
                final int height = measuredHeightOf(child);
                maxRowHeight = Math.max(height, maxRowHeight);
            }
        }
        return maxRowHeight;
    }

    public final int measuredHeightOf(View view) {
        return view.getMeasuredHeight();
    }

    public final int measuredWidthOf(View view) {
        return view.getMeasuredWidth();
    }

    /**
     * Returns null for a missing or gone view and for a TextView with empty text, so an empty
     * summary counts as absent and the other children are centered.
     */
    public final View findVisibleView(int id) {
        final View view = findViewById(id);
        if (view != null && view.getVisibility() != View.GONE) {
            if (view instanceof TextView && ((TextView) view).getText().length() == 0) {
                return null;
            } else {
                return view;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns overall width, height, top row width and summary row width, each width including
     * horizontal padding and the widget width. Example: padding 16 on each side, widget 48, icon
     * 40 and title 200 give a top row of 320; a summary of 300 gives 380, so the overall width is
     * 380. Height is top row plus summary plus vertical padding, raised to the widget height if
     * that is taller.
     */
    public final int[] computeRowSizes() {
        int topRowWidth = 0;
        int topRowHeight = 0;
        int bottomRowHeight = 0;
        int bottomRowWidth = 0;
        int widgetWidth = 0;
        int widgetHeight = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // If two children shared one of these ids, the later one would overwrite the earlier
            // values.
            if (child.getId() == android.R.id.widget_frame) {
                widgetHeight = measuredHeightOf(child);
                widgetWidth = measuredWidthOf(child);
            } else if (child.getId() == android.R.id.summary) {
                bottomRowHeight = measuredHeightOf(child);
                bottomRowWidth = measuredWidthOf(child);
            } else {
                // Every other child counts toward the top row: widths add up and the height is the
                // tallest.
                final int childHeight = measuredHeightOf(child);
                topRowHeight = Math.max(childHeight, topRowHeight);
                topRowWidth += measuredWidthOf(child);
            }
        }

        int width = topRowWidth;
        int height = topRowHeight + bottomRowHeight;
        height += getPaddingTop() + getPaddingBottom();
        height = Math.max(height, widgetHeight);

        width += getPaddingLeft() + getPaddingRight() + widgetWidth;
        int width2 = bottomRowWidth + getPaddingLeft() + getPaddingRight() + widgetWidth;

        int[] dimensions = new int[4];
        dimensions[0] = Math.max(width, width2);
        dimensions[1] = height;
        dimensions[2] = width;
        dimensions[3] = width2;

        return dimensions;
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // left and right shrink as children are placed; in RTL the roles of the two edges swap.
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int left = getPaddingLeft();
        int right = getMeasuredWidth() - getPaddingRight();

        // Whether the widget has a text summary of not
        boolean isWidgetCentered = findVisibleView(android.R.id.summary) == null;
        // With a summary present, top-row children are bottom-aligned to this height and the
        // summary starts below it.
        int topRowHeight = getTopRowHeight();

        // The widget is placed first so its width comes out of the space left for the icon and
        // title; its vertical offset is centered over the full content height.
        View widget = findVisibleView(android.R.id.widget_frame);
        if (widget != null) {
            int width = measuredWidthOf(widget);
            if (rtl) {
                layoutAtWithWidth(widget, left, getVerticalOffset(widget, true), width);
                left += width;
            } else {
                right -= width;
                layoutAtWithWidth(widget, right, getVerticalOffset(widget, true), width);
            }
        }

        // With no summary, children are centered; otherwise top = topRowHeight minus the child's
        // height, e.g. a row height of 40 and an icon of 24 give a top of 16.
        View icon = findVisibleView(ViewIds.preference_icon);
        if (icon != null) {
            if (rtl) {
                right -= measuredWidthOf(icon);
                layoutAt(icon, right, computeTopOffset(icon, isWidgetCentered, topRowHeight));
            } else {
                layoutAt(icon, left, computeTopOffset(icon, isWidgetCentered, topRowHeight));
                left += measuredWidthOf(icon);
            }
        }

        View image = findVisibleView(ViewIds.info_icon);
        View title = findVisibleView(android.R.id.title);
        if (title != null) {
            int width = measuredWidthOf(title);
            // Example: 200 pixels between left and right and a 24-pixel info image leave 176, so a
            // 250-pixel title is remeasured with an AT_MOST width of 176.
            int maxWidth = right - left;
            if (image != null) {
                maxWidth -= measuredWidthOf(image);
            }
            int actualWidth = Math.min(maxWidth, width);
            if (actualWidth < width) {
                int spec = MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.AT_MOST);
                int spec2 = MeasureSpec.makeMeasureSpec(title.getMeasuredHeight(), MeasureSpec.AT_MOST);
                measureChild(title, spec, spec2);
            }
            // In RTL the title sits just inside right, and right then moves past it.
            if (rtl) {
                right -= measuredWidthOf(title);
                layoutAt(title, right, computeTopOffset(title, isWidgetCentered, topRowHeight));
            } else {
                layoutAt(title, left, computeTopOffset(title, isWidgetCentered, topRowHeight));
                left += measuredWidthOf(title);
            }
        }
        if (image != null) {
            // In RTL the image goes to the left of the title, and right is not reduced afterwards.
            if (rtl) {
                layoutAt(image, right - measuredWidthOf(image), computeTopOffset(image, isWidgetCentered, topRowHeight));
            } else {
                layoutAt(image, left, computeTopOffset(image, isWidgetCentered, topRowHeight));
                left += measuredWidthOf(image);
            }
        }

        View summaryView = findVisibleView(android.R.id.summary);
        if (summaryView != null) {
            // The summary spans the whole row except the widget
            int summaryRight;
            int summaryLeft;
            if (rtl) {
                summaryRight = getMeasuredWidth() - getPaddingRight();
                summaryLeft = getPaddingLeft() + (widget != null ? measuredWidthOf(widget) : 0);
            } else {
                summaryRight = getMeasuredWidth() - getPaddingRight() - (widget != null ? measuredWidthOf(widget) : 0);
                summaryLeft = getPaddingLeft();
            }
            // Only a summary narrower than the available space is remeasured, with an AT_MOST spec
            // of that space; a wider one keeps the width it got in onMeasure.
            final int availableWidth = summaryRight - summaryLeft;
            final int summaryWidth = summaryView.getMeasuredWidth();
            if (summaryWidth < availableWidth) {
                final int spec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
                final int spec2 = MeasureSpec.makeMeasureSpec(summaryView.getMeasuredHeight(), MeasureSpec.AT_MOST);
                measureChild(summaryView, spec, spec2);
            }

            // RTL right-aligns the summary to the padded right edge, with any widget on the left
            // side.
            final int leftOffset = !rtl ? summaryLeft : summaryRight - summaryView.getMeasuredWidth();
            // getVerticalOffset with false yields the top padding, so the summary starts at the
            // padding plus the top row height.
            final int topOffset = getVerticalOffset(summaryView, false) + topRowHeight;

            layoutAt(summaryView, leftOffset, topOffset);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // Each child gets the parent's specs unchanged, so it first measures as if it had the
            // whole row.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

        // Need to shrink the summary row if it's wider than the width. Also need to
        // shrink the main row if it's now wider than the width (can happen with large
        // accessibility font sizes).
        int[] dimensions = computeRowSizes();
        int width = dimensions[0];
        int height = dimensions[1];
        // Overflow handling runs only when the spec allows less than the computed width. Example:
        // w 360, top row 400 and summary 380 shrink the title by 40 and the summary by 20.
        int w = resolveSize(width, widthMeasureSpec);
        if (w < width) {
            int textRowWidth = dimensions[2];
            int summaryRowWidth = dimensions[3];
            boolean mainRowChanged = false;
            boolean summaryChanged = false;
            int difference = textRowWidth - w;
            if (difference > 0) {
                View title = findVisibleView(android.R.id.title);
                if (title != null) {
                    // The title absorbs the whole top-row overflow with an EXACTLY spec, while the
                    // icon and info image keep their widths.
                    int newWidth = title.getMeasuredWidth() - difference;
                    int widthSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    measureChild(title, widthSpec, heightMeasureSpec);
                    mainRowChanged = true;
                }
            }
            difference = summaryRowWidth - w;
            if (difference > 0) {
                View summary = findVisibleView(android.R.id.summary);
                if (summary != null) {
                    int newWidth = summary.getMeasuredWidth() - difference;
                    int widthSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    measureChild(summary, widthSpec, heightMeasureSpec);
                    summaryChanged = true;
                }
            }
            // Row sizes are recomputed so that the final size uses the narrowed children.
            if (mainRowChanged || summaryChanged) {
                dimensions = computeRowSizes();
                width = dimensions[0];
                height = dimensions[1];
            }
        }
        // resolveSize keeps the wanted size under UNSPECIFIED, caps it under AT_MOST and takes the
        // spec size under EXACTLY.
        final int measuredWidth = resolveSize(width, widthMeasureSpec);
        final int measuredHeight = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Passing 0 as widgetOffset makes the non-centered case return the plain top padding.
     */
    public final int getVerticalOffset(View child, boolean isWidgetFullHeight) {
        return computeTopOffset(child, isWidgetFullHeight, 0);
    }

    /**
     * Centered example: height 100, padding 8 and 8, child 40 give 8 + round(44 / 2) = 30.
     * Otherwise a nonzero widgetOffset bottom-aligns the child to that offset, and zero yields the
     * top padding.
     */
    public final int computeTopOffset(View child, boolean isWidgetFullHeight, int widgetOffset) {
        int topOffset;
        if (isWidgetFullHeight) {
            final float height = (float) (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - child.getMeasuredHeight());
            topOffset = getPaddingTop() + Math.round(height / 2.0f);
        } else if (widgetOffset != 0) {
            topOffset = widgetOffset - child.getMeasuredHeight();
        } else {
            topOffset = getPaddingTop();
        }
        return topOffset;
    }
}
