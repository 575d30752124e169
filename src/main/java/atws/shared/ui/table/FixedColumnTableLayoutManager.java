/*
 * Lays out the rows of a table inside a RecyclerView. The sticky rows (the adapter's leading row
 * and its extra rows) that lie at or above m_firstVisibleRow are stacked from the top, and the
 * scrolling rows are placed below them, from m_firstVisibleRow down to the bottom of the view.
 * fillTable does each pass: onLayoutChildren calls it, and so does scrollVerticallyBy after moving
 * the rows, while layoutRow places a single row and the find*VisibleView helpers locate rows on
 * screen. Horizontal scrolling moves whole rows, or only the scrolling cells of rows whose every
 * cell scrolls, through shiftHorizontally, and the shared m_horizontalOffset is applied again to
 * each row as it is added. The header stack height m_contentHeight, m_firstVisibleRow and the
 * sticky positions from updateStickyPositions are shared by layout, scrolling and the
 * ScrollbarHelper computations.
 */
package atws.shared.ui.table;

import app.logging.Stopwatch;
import app.resources.DimenRes;
import resources.StringResources;

import atws.shared.ui.component.VisibilityToggle;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;

import control.Control;

import utils.CommonUtils2;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FixedColumnTableLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Adapter position of the first scrolling row under the sticky rows; fillTable starts from it,
     * and updateFirstVisibleRow, setFirstVisibleRow, adjustForItemsChanged and state restore move
     * it.
     */
    public int m_firstVisibleRow = 0;
    /**
     * Position of the last row laid out by the latest fillTable pass.
     */
    public int m_lastVisibleRow = 0;
    /**
     * Horizontal shift applied to rows; shiftHorizontally subtracts each dx from it, and
     * updateRowPacing and snapHorizontalScroll treat it as negative when scrolled in left-to-right
     * layout and positive in right-to-left.
     */
    public int m_horizontalOffset = 0;
    /**
     * Total height of the sticky rows stacked at the top, recomputed by fillTable; scrolling rows
     * only count as visible below it.
     */
    public int m_contentHeight = 0;
    /**
     * Horizontal distance that pace scrolling could not consume; once it passes 120 dp in either
     * direction the scroll listener is told.
     */
    public int m_scrollRemainder = 0;
    /**
     * Horizontal offset, 3 pixels scaled by the screen factor, past which rows implementing
     * VisibilityToggle are shown.
     */
    public static final int swipeThreshold = (int) (BaseUIUtil.getScaleFactor() * 3f);

    /**
     * Taken off every fixed width read from a row or computed by the adapter before it is stored
     * in m_fixedColumnWidth.
     */
    public static final int fixedColumnMargin = StringResources.getDimension(DimenRes.fixed_column_margin);

    public Context m_context;
    public BaseFixedColumnTableRowAdapter m_adapter;

    /**
     * Makes layoutRow measure every row even when its caller does not ask; fillTable clears it at
     * the end of each pass.
     */
    public boolean m_needsRemeasure;
    /**
     * Set by onRestoreInstanceState so the next fillTable pulls a restored horizontal offset back
     * within the rows.
     */
    public boolean m_pendingRestore;
    /**
     * Set by setFirstVisibleRow and cleared by every fillTable pass.
     */
    public boolean m_jumpedToRow = false;
    /**
     * Passed by onLayoutChildren as the measure flag of fillTable.
     */
    public boolean m_fullRelayout = true;
    /**
     * Enables the clamped horizontal scrolling in scrollHorizontallyBy.
     */
    public boolean m_paceScrolling = false;
    /**
     * Until set, scrollVerticallyBy consumes no vertical scroll.
     */
    public boolean m_verticalScrollEnabled = false;
    public boolean m_horizontalScrollEnabled = true;

    /**
     * Vertical helper for the scrollbar computations; created in onLayoutChildren after the first
     * fill.
     */
    public OrientationHelper m_orientationHelper;

    /**
     * Null until fillTable or scrollHorizontallyBy first reads the layout direction; the cached
     * value is kept after that.
     */
    public Boolean m_rtl; // true for right-to-left layout direction

    /**
     * True when the adapter has a leading row at position 0; that row is then sticky and scrolling
     * starts at row 1.
     */
    public boolean m_hasHeaderRow;
    /**
     * Number of sticky rows added in the last fillTable; they are the last children, so offsetRows
     * can leave them in place.
     */
    public int m_stickyHeadersOnScreen = 0;
    /**
     * Count of sticky positions running without a gap from 0, which is also the first position
     * that can scroll; m_firstVisibleRow is kept at or above it.
     */
    public int m_firstScrollableRow = 0;
    /**
     * Width of the fixed columns less fixedColumnMargin; 0 means not known yet, and layoutRow or
     * fillTable then takes it from the first suitable row measured.
     */
    public int m_fixedColumnWidth;
    /**
     * Screen width less the right padding, not the RecyclerView width; rows that span the screen
     * get exactly this width.
     */
    public int m_screenRowWidth;
    /**
     * Null during a layout from onLayoutChildren, true or false after a vertical scroll down or
     * up; fillTable and updateFirstVisibleRow act differently on null.
     */
    public Boolean m_scrollDirectionDown = null;
    /**
     * Upper bound on the pixels moved by one scrollVerticallyBy call.
     */
    public final int m_maxScrollStep;
    public ScrollListener m_scrollListener;
    /**
     * Positions of the sticky rows, rebuilt by updateStickyPositions: the leading row first, then
     * the adapter's extra rows.
     */
    public List<Integer> m_stickyHeaderPositions;
    public int m_rightPadding;
    /**
     * Set when updateStickyPositions moves m_firstVisibleRow back, so that the next fillTable
     * skips one of its top corrections; fillTable clears it.
     */
    public boolean headerShifted = false;

    /**
     * The row width comes from the screen width here and again whenever the adapter changes.
     */
    public FixedColumnTableLayoutManager(Context context, int maxScrollStep, int rightPadding, boolean horizontalScrollEnabled) {
        m_context = context;
        m_rightPadding = rightPadding;
        m_stickyHeaderPositions = new ArrayList<>();
        m_maxScrollStep = maxScrollStep;
        m_screenRowWidth = ScreenMetrics.getWidth(context) - m_rightPadding;
        setMeasurementCacheEnabled(true);
        m_horizontalScrollEnabled = horizontalScrollEnabled;
    }

    public FixedColumnTableLayoutManager(Context context, int maxScrollStep) {
        // Horizontal scrolling enabled and no right padding.
        this(context, maxScrollStep, 0, true);
    }

    public void setVerticalScrollEnabled(boolean enabled) {
        m_verticalScrollEnabled = enabled;
    }

    public int visibleRowCount() {
        // Difference of the two positions, so a pass that laid out rows 5 to 12 gives 7, one less
        // than the rows laid out.
        return m_lastVisibleRow - m_firstVisibleRow;
    }

    /**
     * Every row added, by layoutRow or by fillTable for the sticky rows, gets the current
     * horizontal offset, fixed column width and view width before it is laid out; rows that span
     * the screen get m_screenRowWidth as their layout width.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        if (child instanceof FixedColumnRowLayout) {
            FixedColumnRowLayout rowLayout = (FixedColumnRowLayout) child;
            rowLayout.setScrollOffset(m_horizontalOffset);
            rowLayout.setFixedColumnWidth(m_fixedColumnWidth);
            rowLayout.setScreenWidth(getWidth());
        }

        if (child instanceof FixedColumnScreenWidthRowLayout) {
            child.getLayoutParams().width = m_screenRowWidth;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return m_horizontalScrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    public int getFirstVisibleRow() {
        return m_firstVisibleRow;
    }

    public void setPaceScrolling(boolean enabled) {
        m_paceScrolling = enabled;
    }

    /**
     * Always false, so the bottom gap correction in fillTable always moves the rows.
     */
    public boolean isSnapping() {
        return false;
    }

    public int getLastVisibleRow() {
        return m_lastVisibleRow;
    }

    public int getFirstVisiblePosition() {
        return getFirstVisibleRow();
    }

    public int getLastVisiblePosition() {
        return getLastVisibleRow();
    }

    /**
     * The index of the first scrolling column that the horizontal scroll leaves in view; the
     * columns share the width beside the fixed ones by their weights.
     */
    public int getFirstVisibleColumn() {
        // Without an adapter the first column is reported.
        if (m_adapter == null) {
            return 0;
        }
        List<TableColumn> columns = m_adapter.getLayoutModelValue().getScrollColumns();
        // Weights are read as percentages of this width.
        int spareWidth = m_adapter.getTableWidth() - m_adapter.fixedColumnsWidth;
        int right = 0;
        // Example: with 1000 px beside the fixed columns and weights 30, 40 and 30, right edges
        // fall at 300, 700 and 1000; an offset of -350 passes only the first, so 1 is returned.
        for (int i = 0; i < columns.size(); i++) {
            right += columns.get(i).getWeight() * spareWidth / 100;
            if (right > Math.abs(m_horizontalOffset)) {
                return i;
            }
        }
        // Offset past every edge: the last index, or 0 when there are no columns.
        return Math.max(0, columns.size() - 1);
    }

    /**
     * The adapter's marker rows (the rows that stay on top) changed.
     */
    public void onMarkersChanged() {
        // Rebuilds the sticky positions and requests a layout.
        updateStickyPositions();
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        // Visible part of the scrolling area: the view width less the fixed columns.
        return getWidth() - m_fixedColumnWidth;
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        // Sign flipped, so scrolling in left-to-right layout, which makes the offset negative,
        // gives a positive scroll offset.
        return -m_horizontalOffset;
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        // With a leading row findWidestVisibleView returns the last child, so that row's range is
        // used; rows that are not FixedColumnRowLayout report their width.
        View widestRow = findWidestVisibleView();
        if (widestRow != null) {
            if (widestRow instanceof FixedColumnRowLayout) {
                return ((FixedColumnRowLayout) widestRow).getHorizontalScrollRange();
            } else {
                return widestRow.getWidth();
            }
        }
        return 0;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        // All three vertical values go through ScrollbarHelper with the top scrolling row and the
        // lowest row; they use m_orientationHelper, which onLayoutChildren creates.
        final int childCount = getChildCount();
        if (childCount == 0) {
            return 0;
        }
        return ScrollbarHelper.computeScrollbarExtent(state, m_orientationHelper, findTopVisibleView(),
                findBottomVisibleView(), this, true);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        // The header height is passed so the offset counts from below the sticky rows.
        return ScrollbarHelper.computeScrollbarOffset(state, m_orientationHelper, findTopVisibleView(),
                findBottomVisibleView(), this, true, false, m_contentHeight);
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return ScrollbarHelper.computeScrollbarRange(state, m_orientationHelper, findTopVisibleView(),
                findBottomVisibleView(), this, true);
    }

    /***
     * return bottom of the layouted row
     */
    public final int layoutRow(RecyclerView.Recycler recycler, int row, int top, boolean measure, boolean rtl) {
        // The row is added first so the addView override applies the offset and widths before it
        // is measured.
        View child = recycler.getViewForPosition(row);
        addView(child);
        // Measured when asked or after prepareRelayout; otherwise the view's current measured size
        // is used.
        if (measure || m_needsRemeasure) {
            measureChildWithMargins(child, 0, 0);
        }
        updateRowPacing(child, rtl);

        // The fixed width is taken once, from the first FixedColumnRowLayout whose view type is
        // neither 1 nor 2.
        if (m_fixedColumnWidth == 0) {
            int viewType = getItemViewType(child);
            if (viewType != 1 && viewType != 2) {
                if (child instanceof FixedColumnRowLayout) {
                    m_fixedColumnWidth = ((FixedColumnRowLayout) child).getFixedWidth() - fixedColumnMargin;
                }
            }
        }
        // childWidth ends up as the right edge passed to layoutDecorated, not as a width.
        int childWidth;
        boolean widthEqualsToScreen = child instanceof FixedColumnScreenWidthRowLayout;
        // A row whose every cell scrolls is laid out at screen width like a
        // FixedColumnScreenWidthRowLayout and scrolls its cells instead of moving.
        if (!widthEqualsToScreen && (child instanceof FixedColumnRowLayout)) {
            widthEqualsToScreen = ((FixedColumnRowLayout) child).allChildrenScrollable();
        }
        int childLeft;
        // Example: screen row width 1000, offset 200, measured width 1500: the right edge is 1200
        // and the left is 1200 - max(1500, 1200) = -300.
        if (rtl) {
            childWidth = m_screenRowWidth;
            if (!widthEqualsToScreen) {
                childWidth = childWidth + m_horizontalOffset;
            }
            childLeft = childWidth - (widthEqualsToScreen ? m_screenRowWidth : Math.max(getDecoratedMeasuredWidth(child), childWidth));
        } else {
            // Example: offset -200, screen row width 1000, measured width 1500: left -200, right
            // -200 + max(1500, 1200) = 1300, so a narrow row still reaches the right edge of the
            // screen.
            childLeft = widthEqualsToScreen ? 0 : m_horizontalOffset;
            childWidth = childLeft + (widthEqualsToScreen ? m_screenRowWidth : Math.max(getDecoratedMeasuredWidth(child), m_screenRowWidth - childLeft));
        }
        int childBottom = top + getDecoratedMeasuredHeight(child);
        int childTop = top;
        // When the first row starts below the headers, as when filling upward, it is placed ending
        // at top instead of starting there, and top is returned, so the next row still starts
        // where it did.
        if (row == m_firstVisibleRow && top > m_contentHeight) {
            childTop = top - getDecoratedMeasuredHeight(child);
            childBottom = top;
        }
        // Without measure the row is added back with no new bounds, keeping the ones it had when
        // scrapped, which already include any offsetRows shift.
        if (measure) {
            layoutDecorated(child, childLeft, childTop, childWidth, childBottom);
        }
        return childBottom;
    }

    public void setFullRelayout(boolean fullRelayout) {
        this.m_fullRelayout = fullRelayout;
    }

    /**
     * One pass: scrap all children, measure the sticky rows above m_firstVisibleRow, lay out
     * scrolling rows downward from the old top, close gaps at the bottom and top, then place the
     * sticky rows and recycle the scrap left over.
     */
    public final void fillTable(RecyclerView.Recycler recycler, boolean measure) {
        if (m_rtl == null) {
            m_rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        if (profiler != null)
            profiler.start();
        // Saved before scrapping: the old top row's position and top let the scrolling rows be
        // laid out again where they were.
        View topVisible = findTopVisibleView();
        View bottomVisible = findBottomVisibleView();
        // With no rows on screen the saved top is MAX_VALUE and the bottom 0, so every row gets
        // new bounds.
        int saveTopRow = topVisible == null ? Integer.MAX_VALUE : getPosition(topVisible);
        int saveBottomRow = bottomVisible == null ? 0 : getPosition(bottomVisible);
        int newTop = topVisible != null ? getDecoratedTop(topVisible) : 0;
        detachAndScrapAttachedViews(recycler);

        // layout sticky headers for current m_firstVisibleRow
        List<Integer> pendingStickyHeaderPositions = getStickyPositionsUpTo(m_firstVisibleRow);
        m_stickyHeadersOnScreen = pendingStickyHeaderPositions.size();


        int bottom;
        boolean hasMeasuredRow = false;
        int measuredHeight = 0;
        // measure sticky header rows
        List<View> measuredViews = new ArrayList<View>();

        for (Integer stickyRow : pendingStickyHeaderPositions) {
            View view;
            // If the item count fell below a sticky position, the pass stops and a new layout is
            // requested.
            try {
                view = recycler.getViewForPosition(stickyRow);
            } catch (IndexOutOfBoundsException e) {
                CommonUtils2.logError(e.getMessage());
                requestLayout();
                return;
            }
            if (measure) {
                // A sticky row with no fixed width of its own gets the known width before it is
                // measured.
                if (view instanceof FixedColumnRowLayout && m_fixedColumnWidth > 0 && ((FixedColumnRowLayout) view).getFixedWidth() == 0) {
                    ((FixedColumnRowLayout) view).setFixedColumnWidth(m_fixedColumnWidth);
                }
                measureChildWithMargins(view, 0, 0);
            }
            measuredHeight += getDecoratedMeasuredHeight(view);
            // When a sticky row supplies the first fixed width, all sticky rows are measured again
            // before they are placed.
            if (m_fixedColumnWidth == 0 && view instanceof FixedColumnRowLayout) {
                m_fixedColumnWidth = ((FixedColumnRowLayout) view).getFixedWidth() - fixedColumnMargin;
                hasMeasuredRow = true;
            }
            measuredViews.add(view);
        }

        // Only in a layout not caused by scrolling: a change in header height shifts the old top
        // row by the difference, e.g. headers going from 100 to 150 px move it from 100 to 150.
        // Without a leading row the first branch applies unless headerShifted is set; otherwise
        // the shift needs a nonzero previous height.
        if (m_scrollDirectionDown == null && !m_hasHeaderRow && measuredHeight != m_contentHeight && !headerShifted) {
            newTop = newTop + (measuredHeight - m_contentHeight);
        } else if (m_scrollDirectionDown == null && m_contentHeight != 0 && m_contentHeight != measuredHeight) {
            newTop = newTop + (measuredHeight - m_contentHeight);
        }
        headerShifted = false;
        m_contentHeight = measuredHeight;

        // With no rows on screen the first row goes right under the headers.
        if (topVisible != null) {
            bottom = newTop;
        } else {
            bottom = measuredHeight;
        }
        final int height = getHeight();

        final int itemCount = getItemCount();
        // On a layout not caused by scrolling, a first row that is itself sticky is skipped, since
        // sticky rows are drawn in the header stack.
        if (m_scrollDirectionDown == null) {
            while (pendingStickyHeaderPositions.contains(m_firstVisibleRow)) {
                m_firstVisibleRow++;
            }
        }
        // after a dataset change m_firstVisibleRow may not fit into the item count, correct that
        if (m_firstVisibleRow >= itemCount) {
            boolean debug = Control.isDebugEnabled();
            if (debug) {
                CommonUtils2.logError(" all visible rows removed at once: m_firstVisibleRow=" + m_firstVisibleRow + "; itemCount=" + itemCount);
            }
            // Example: 20 items, 2 sticky rows and m_firstVisibleRow 25 give 19; if every item is
            // sticky the value is left as it is.
            if (itemCount > pendingStickyHeaderPositions.size()) {
                m_firstVisibleRow = itemCount - 1;
                if (debug) {
                    CommonUtils2.logError("  make at least one last row visible on the screen: set m_firstVisibleRow to " + m_firstVisibleRow);
                }
            }
        }

        int row = m_firstVisibleRow;
        int lastLayoutedRow = m_lastVisibleRow;
        // Fills downward until the view bottom is covered or the items run out.
        while ((bottom < height) && (row < itemCount)) {
            // Without measure, rows at or above the saved top and rows below the saved bottom get
            // new bounds; those in between keep their scrapped positions.
            boolean shouldLayout = measure
                    || ((row - 1 >= saveBottomRow) || (row <= saveTopRow));
            try {
                lastLayoutedRow = row;
                bottom = layoutRow(recycler, row, bottom, shouldLayout, m_rtl);
            } catch (IndexOutOfBoundsException e) {
                // On a bad position the pass starts again from row 0 with a new layout request.
                CommonUtils2.logErrorWithCause("FixedColumnTableLayoutManager.fillTable IndexOutOfBoundsException:" + e.getMessage(), e);
                m_firstVisibleRow = 0;
                requestLayout();
                return;
            }
            ++row;
        }

        if (lastLayoutedRow != m_lastVisibleRow) {
            m_lastVisibleRow = lastLayoutedRow;
        }

        // check if we have some extra space at the bottom of the screen
        View lastView = findBottomVisibleView();
        if (lastView != null) {
            int lastBottom = getDecoratedBottom(lastView);
            int lastRow = getPosition(lastView);
            // The last item ends above the view bottom: move everything down by the gap, but only
            // if rows beyond the sticky ones are hidden above; e.g. lastBottom 900 in a 1000 px
            // view gives dy 100.
            if (lastBottom < height && lastRow >= (itemCount - 1)) { // above recycler bottom
                boolean debug = Control.isDebugEnabled();
                if (debug && m_firstVisibleRow > 0) {
                    CommonUtils2.logError(" bottom of last visible row is above recycler bottom = we have empty area/gap at the bottom");
                    CommonUtils2.logError("  lastBottom=" + lastBottom + "; height=" + height +
                            "; m_firstVisibleRow=" + m_firstVisibleRow + "; m_stickyHeadersOnScreen=" + m_stickyHeadersOnScreen);
                }
                if (m_firstVisibleRow > m_stickyHeadersOnScreen) {
                    int dy = -lastBottom + height;
                    if (debug) {
                        CommonUtils2.logError("   move all rows down: dy=" + dy);
                    }
                    if (!isSnapping()) {
                        // Sticky rows are not added yet, so only scrolling rows move.
                        offsetRows(dy, false);
                    }
                }
            }
        }

        m_jumpedToRow = false;
        // add previous rows for scrolling up
        topVisible = findTopVisibleView();
        // add row if top is below the recycler top (m_contentHeight)
        while (topVisible != null && getDecoratedTop(topVisible) > m_contentHeight && m_firstVisibleRow > m_firstScrollableRow) {
            int topPosition = m_firstVisibleRow - 1;
            m_firstVisibleRow = topPosition;
            layoutRow(recycler, topPosition, getDecoratedTop(topVisible), true, m_rtl);
            topVisible = getChildAt(getChildCount() - 1);
        }

        // move rows up if the top row is still below the sticky headers
        if (topVisible != null && getDecoratedTop(topVisible) > m_contentHeight
                && m_firstVisibleRow <= m_firstScrollableRow) {
            // Pulls the first scrollable row up to sit right under the headers, e.g. top 130 under
            // 100 px of headers moves every row up 30.
            offsetRows(-getDecoratedTop(topVisible) + m_contentHeight, false);
        }

        // Sticky rows are added last and stacked from 0, so they are drawn over the scrolling rows
        // and end at m_contentHeight.
        int runningRowTop = 0;
        for (View v : measuredViews) {
            addView(v);
            updateRowPacing(v, m_rtl);
            if (hasMeasuredRow) {
                // A zero measure spec is UNSPECIFIED, so these rows are measured again at their
                // wanted size once the fixed width is known.
                v.measure(0, 0);
            }
            if (measure) {
                int w;
                int row_h;
                boolean rowWidthEqualsToScreen = v instanceof FixedColumnScreenWidthRowLayout;
                if (!rowWidthEqualsToScreen && (v instanceof FixedColumnRowLayout)) {
                    rowWidthEqualsToScreen = ((FixedColumnRowLayout) v).allChildrenScrollable();
                }
                // Same edge rules as layoutRow, except that a row not spanning the screen is
                // exactly its measured width.
                int columnWidth = rowWidthEqualsToScreen ? m_screenRowWidth : getDecoratedMeasuredWidth(v);
                int left;
                int right;
                if (m_rtl) {
                    right = rowWidthEqualsToScreen ? m_screenRowWidth : m_screenRowWidth + m_horizontalOffset;
                    left = right - columnWidth;
                } else {
                    left = rowWidthEqualsToScreen ? 0 : m_horizontalOffset;
                    right = left + columnWidth;
                }
                w = right;
                row_h = getDecoratedMeasuredHeight(v);
                layoutDecorated(v, left, runningRowTop, w, runningRowTop + row_h);
                runningRowTop += row_h;
            }
        }
        m_needsRemeasure = false;

        // keep the restored horizontal offset within the row bounds
        if (m_pendingRestore) {
            snapHorizontalScroll(m_rtl);
        }
        // Scrap that this pass did not add back is recycled.
        if (!recycler.getScrapList().isEmpty()) {
            final List<RecyclerView.ViewHolder> scrapList = recycler.getScrapList();
            for (int i = scrapList.size() - 1; i >= 0; i--) {
                recycler.recycleView(scrapList.get(i).itemView);
            }
        }
        // Prints the pass duration, dividing the stopwatch reading by 1,000,000 for milliseconds.
        if (profiler != null)
            CommonUtils2.logError("fill in " + (profiler.stop() / 1000000L) + "ms");
    }

    /**
     * Top scrolling row: among the children reaching below the header stack, the one with the
     * lowest top, ties going to the taller; sticky rows end at or above m_contentHeight and never
     * qualify.
     */
    public final View findTopVisibleView() {
        View topVisible = null;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view.getBottom() > m_contentHeight &&
                    (topVisible == null || topVisible.getTop() > view.getTop()
                            || topVisible.getTop() == view.getTop() && topVisible.getBottom() < view.getBottom())) {
                topVisible = view;
            }
        }
        return topVisible;
    }

    /**
     * Row with the lowest bottom among those starting above the view bottom; scanning from the end
     * keeps the later child on ties.
     */
    public final View findBottomVisibleView() {
        View bottomVisible = null;
        int height = getHeight();
        int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            View view = getChildAt(i);
            if (view.getTop() < height &&
                    (bottomVisible == null || bottomVisible.getBottom() < view.getBottom())) {
                bottomVisible = view;
            }
        }
        return bottomVisible;
    }

    public final View findWidestVisibleView() {
        View widestVisible = null;
        int widestWidth = 0;
        int childCount = getChildCount();
        // With a leading row the last child is used, which after fillTable is the last sticky row
        // added.
        if (m_hasHeaderRow) {
            return getChildAt(childCount - 1);
        }
        // Otherwise the widest child that is not GONE; null if none has a positive width.
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == View.GONE) {
                continue;
            }
            int viewWidth = view.getWidth();
            if (viewWidth > widestWidth) {
                widestVisible = view;
                widestWidth = viewWidth;
            }
        }
        return widestVisible;
    }

    /***
     * Shifts the rows horizontally so that no empty gap remains at the scrollable edge.
     *
     * @param left true for right-to-left layout direction
     */
    public final void snapHorizontalScroll(boolean left) {
        // Finds the scrollable edge nearest the gap across all rows, the largest right end in
        // left-to-right layout or the smallest left end in right-to-left, starting from -1 or
        // m_screenRowWidth + 1 so that no edge found means no shift.
        int childCount = getChildCount();
        if (childCount > 0) {
            int offset = left ? m_screenRowWidth + 1 : -1;
            for (int i = 0; i < childCount; i++) {
                View row = getChildAt(i);
                int edge;
                if (row instanceof FixedColumnRowLayout) {
                    // A positive scrollable end is relative to the row in left-to-right layout, so
                    // the row's left is added; in right-to-left layout an end of 0 counts as no
                    // edge.
                    edge = ((FixedColumnRowLayout) row).getScrollableEnd();
                    if (!left && edge > 0) {
                        edge = edge + row.getLeft();
                    }
                    if (left && edge == 0) {
                        edge = Integer.MAX_VALUE;
                    }
                } else {
                    edge = left ? row.getLeft() : row.getRight();
                }
                offset = left ? Math.min(offset, edge) : Math.max(offset, edge);
            }
            if (left && offset < m_screenRowWidth || !left && offset > 0) {
                final int width = getWidth();
                if (left) {
                    // Right-to-left: rows move toward the start by the gap, at most by the current
                    // offset.
                    if (offset > 0 && m_horizontalOffset > 0) {
                        shiftHorizontally(Math.min(offset, m_horizontalOffset));
                    }
                } else {
                    // Example: width 1000, furthest right end 900, offset -300: d is 100, rows
                    // move 100 right and the offset becomes -200; the shift never takes the offset
                    // past 0.
                    int d = width - offset;
                    if (d > 0 && m_horizontalOffset < 0) {
                        shiftHorizontally(-Math.min(d, -m_horizontalOffset));
                    }
                }
            }
        }
        // Cleared even with no rows, so a restore is snapped at most once.
        m_pendingRestore = false;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (m_rtl == null) {
            m_rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        final int width = getWidth();
        // Pace scrolling clamps dx so the widest row stops with its left edge at 0 or its right
        // edge at the view width.
        if (m_paceScrolling) {
            View widestVisibility = findWidestVisibleView();
            int d = 0;
            if (widestVisibility != null) {
                // Example: left -300 and dx -500 give min(200, 0) = 0, so d is -300 and the row
                // stops at 0; right 1300 and dx 500 in a 1000 px view give d 300.
                if (dx < 0) {
                    int left = getDecoratedLeft(widestVisibility);
                    d = left - Math.min(left - dx, 0);
                } else {
                    int right = getDecoratedRight(widestVisibility);
                    d = right - Math.max(right - dx, width);
                }
            }
            shiftHorizontally(d);
            int childCount = getChildCount();
            // check horizontal visibility here for rows with visibility toggle
            for (int i = childCount - 1; i >= 0; i--) {
                // Rows with VisibilityToggle are shown or hidden as the offset crosses
                // swipeThreshold.
                updateRowPacing(getChildAt(i), m_rtl);
            }
            // Adds up the refused part of dx while at an edge and resets once a step is taken in
            // full; e.g. three refused steps of 50 give 150.
            m_scrollRemainder = d != dx ? m_scrollRemainder + dx - d : 0;
            Boolean scrollDirection = null;
            // Overflow past 120 dp with positive dx is reported as !m_rtl, with negative dx as
            // m_rtl.
            if (m_scrollRemainder > ScreenMetrics.dp120) {
                scrollDirection = !m_rtl;
            } else if (m_scrollRemainder < -ScreenMetrics.dp120) {
                scrollDirection = m_rtl;
            }
            if (scrollDirection != null) {
                m_scrollRemainder = 0;
                final View firstChild = getChildAt(0);
                if (firstChild != null) {
                    // The RecyclerView must be a OneWayScrollPaceableRecyclerView.
                    final OneWayScrollPaceableRecyclerView view = (OneWayScrollPaceableRecyclerView) firstChild.getParent();
                    // While a fling settles nothing is reported and d is returned.
                    if (view.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                        m_paceScrolling = false;
                        final Boolean pendingScrollDirection = scrollDirection;
                        // Posted so stopScroll runs outside this scroll callback; pace scrolling
                        // stays off until the listener is told, and 0 is returned now.
                        view.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                view.stopScroll();
                                notifyScrollListener(pendingScrollDirection);
                                m_paceScrolling = true;
                            }
                        });
                        return 0;
                    }
                }
            }
            return d;
        } else {
            return dx;
        }
    }

    public final void notifyScrollListener(boolean scrollDirection) {
        if (m_scrollListener != null) {
            m_scrollListener.onStateChanged(scrollDirection);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Disabled vertical scrolling consumes nothing.
        if (!m_verticalScrollEnabled) {
            return 0;
        }
        // Scrolling down: once the rows through the last item are present, dy is limited to how
        // far the bottom row reaches below the view, e.g. a bottom at 1100 in a 1000 px view
        // allows at most 100.
        if (dy > 0) {
            m_scrollDirectionDown = true;
            final int childCount = getChildCount();
            final int itemCount = getItemCount();
            if ((m_firstVisibleRow + childCount - m_stickyHeadersOnScreen) >= itemCount) {
                View last = findBottomVisibleView();
                int available = last != null ? last.getBottom() - getHeight() : 0;
                if (available > 0) {
                    int d = Math.min(available, dy);
                    dy = d;
                } else {
                    dy = 0;
                }
            }
        } else {
            m_scrollDirectionDown = false;
            // Scrolling up at the first scrollable row: dy is limited so its top stops under the
            // headers, e.g. top 60 under 100 px of headers gives max(-40, dy).
            if (m_firstVisibleRow <= m_firstScrollableRow) {
                View first = findTopVisibleView();
                if (first != null) {
                    dy = Math.max(first.getTop() - m_contentHeight, dy);
                } else {
                    dy = 0;
                }
            }
        }

        // limit a single scroll step to m_maxScrollStep
        int scrollAvailable = dy == 0 ? 0 : (dy > m_maxScrollStep ? m_maxScrollStep : (dy < -m_maxScrollStep ? -m_maxScrollStep : dy));

        if (scrollAvailable != 0) {
            // Moves only scrolling rows, leaving the sticky rows in place.
            offsetRows(-scrollAvailable, true);

            updateFirstVisibleRow();
            // Full measuring only when the new first row has a different number of sticky rows
            // above it.
            fillTable(recycler, getStickyPositionsUpTo(m_firstVisibleRow).size() != m_stickyHeadersOnScreen);
        }
        return dy;
    }

    public final void updateFirstVisibleRow() {
        // Derives the first row from the top row on screen, stepping past sticky positions in the
        // scroll direction.
        View firstRow = findTopVisibleView();

        if (firstRow != null) {
            int row = getPosition(firstRow);
            List<Integer> pending = getStickyPositionsUpTo(m_firstVisibleRow);
            // find first row after pending sticky headers
            while (pending.contains(row)) {
                if(m_scrollDirectionDown == null) {
                    break;
                }
                if (m_scrollDirectionDown) {
                    row++;
                } else {
                    row--;
                }
            }
            // If the top row starts below the headers, the row above becomes first so fillTable
            // lays it into the gap; e.g. row 8 at 130 under 100 px of headers gives 7.
            if (firstRow.getTop() > m_contentHeight) {
                row--;
            }
            // Never above the sticky run at the top.
            m_firstVisibleRow = row < m_firstScrollableRow ? m_firstScrollableRow : row;
        }
    }

    /**
     * Vertical scrollbar math from the pixel span and position span of the given start and end
     * rows.
     */
    public abstract static class ScrollbarHelper {

        public static int computeScrollbarExtent(RecyclerView.State state,
                                          OrientationHelper orientationHelper,
                                          View startChild, View endChild,
                                          RecyclerView.LayoutManager lm,
                                          boolean smoothScrollbarEnabled) {
            if (lm.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
                return 0;
            }
            if (!smoothScrollbarEnabled) {
                return Math.abs(lm.getPosition(startChild) - lm.getPosition(endChild)) + 1;
            }

            // Pixel span from the start row to the end row, capped at the total space.
            final int extentSize = orientationHelper.getDecoratedEnd(endChild)
                    - orientationHelper.getDecoratedStart(startChild);
            final int totalSize = orientationHelper.getTotalSpace();
            return Math.min(totalSize, extentSize);
        }

        public static int computeScrollbarOffset(RecyclerView.State state,
                                          OrientationHelper orientationHelper,
                                          View startChild, View endChild,
                                          RecyclerView.LayoutManager lm,
                                          boolean smoothScrollbarEnabled, boolean reversed, int contentHeight) {
            final int itemCount = state.getItemCount();
            if (lm.getChildCount() == 0 || itemCount == 0 || startChild == null || endChild == null) {
                return 0;
            }
            final int minPosition = Math.min(lm.getPosition(startChild), lm.getPosition(endChild));
            final int maxPosition = Math.max(lm.getPosition(startChild), lm.getPosition(endChild));
            // Rows before the start, less one when headers take space at the top.
            int itemsBefore = reversed ? Math.max(0, itemCount - maxPosition - 1) : Math.max(0, minPosition);
            if (contentHeight > 0) {
                itemsBefore--;
            }
            if (!smoothScrollbarEnabled) {
                return itemsBefore;
            }
            final int startChildStart = orientationHelper.getDecoratedStart(startChild);
            final int laidOutArea = Math.abs(orientationHelper.getDecoratedEnd(endChild) - startChildStart);
            final int laidOutRange = Math.abs(lm.getPosition(startChild)
                    - lm.getPosition(endChild)) + 1;
            final float avgSizePerRow = laidOutArea / (float) laidOutRange;

            // Example: start row 5 with top 80 under 100 px of headers, end row 14 ending at 1080,
            // no padding: 10 rows over 1000 px give 100 each, 4 rows lie before, so the offset is
            // 400 + (100 - 80) = 420.
            return Math.round(itemsBefore * avgSizePerRow + (orientationHelper
                    .getStartAfterPadding() + contentHeight - startChildStart));
        }

        public static int computeScrollbarRange(RecyclerView.State state,
                                         OrientationHelper orientationHelper,
                                         View startChild, View endChild,
                                         RecyclerView.LayoutManager lm,
                                         boolean smoothScrollbarEnabled) {
            final int itemCount = state.getItemCount();
            if (lm.getChildCount() == 0 || itemCount == 0 || startChild == null || endChild == null) {
                return 0;
            }
            if (!smoothScrollbarEnabled) {
                return itemCount;
            }
            final int laidOutArea = orientationHelper.getDecoratedEnd(endChild)
                    - orientationHelper.getDecoratedStart(startChild);
            final int laidOutRange = Math.abs(lm.getPosition(startChild)
                    - lm.getPosition(endChild)) + 1;
            // Average row height times item count, e.g. 1000 px over 10 rows and 50 items gives
            // 5000.
            return (int) ((float) laidOutArea / laidOutRange * itemCount);
        }
    }

    /***
     * Shifts the rows horizontally by dx and updates the horizontal offset.
     */
    public final void shiftHorizontally(int dx) {
        // Every row moves by -dx except screen-width rows; rows whose every cell scrolls keep
        // their place and pass dx to offsetScrollingChildren. The shared offset changes by -dx so
        // that rows added later line up.
        int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof FixedColumnScreenWidthRowLayout) { // this child has always max width, no horizontal shift
                continue;
            }
            boolean shift = true;
            if (child instanceof FixedColumnRowLayout) {
                FixedColumnRowLayout rowLayout = (FixedColumnRowLayout) child;
                shift = !rowLayout.allChildrenScrollable();
                if (!shift) { // whole row is scrolling - offset it's children
                    rowLayout.offsetScrollingChildren(dx);
                }
            }
            if (shift) {
                child.offsetLeftAndRight(-dx);
            }
        }
        m_horizontalOffset -= dx;
    }

    public void setFirstVisibleRow(int firstVisibleRow) {
        // Positions outside the items are ignored.
        if (firstVisibleRow >= getItemCount() || firstVisibleRow < 0) {
            return;
        }
        m_firstVisibleRow = firstVisibleRow;
        m_jumpedToRow = true;
        requestLayout();
    }

    public void setScrollListener(ScrollListener scrollListener) {
        m_scrollListener = scrollListener;
    }

    /**
     * Returns the sticky header positions that are at or above the given comparisonPosition.
     */
    public final List<Integer> getStickyPositionsUpTo(int comparisonPosition) {
        // Keeps the stored order, so the leading row comes first.
        ArrayList<Integer> rv = new ArrayList<Integer>();

        for (Integer pos : m_stickyHeaderPositions) {
            if (pos <= comparisonPosition) {
                rv.add(pos);
            }
        }
        return rv;
    }

    public final void updateRowPacing(View view, boolean rtl) {
        // Shown when scrolled more than swipeThreshold: below -swipeThreshold in left-to-right
        // layout, above it in right-to-left.
        if (view instanceof VisibilityToggle) {
            ((VisibilityToggle) view).setVisible((rtl && m_horizontalOffset > swipeThreshold) ||
                    (!rtl && m_horizontalOffset < -swipeThreshold));
        }
    }

    public final void offsetRows(int dy, boolean includeHeaders) {
        // With includeHeaders true the last m_stickyHeadersOnScreen children, the sticky rows
        // fillTable added last, stay put; with false every child moves.
        for (int i = getChildCount() - 1 - (includeHeaders ? m_stickyHeadersOnScreen : 0); i >=0; --i) {
            View child = getChildAt(i);
            child.offsetTopAndBottom(dy);
        }
    }

    public void updateStickyPositions() {
        // Nothing changes without an adapter.
        if(m_adapter == null) {
            return;
        }
        m_stickyHeaderPositions.clear();

        if (m_hasHeaderRow) {
            m_stickyHeaderPositions.add(0);
        }

        List<Integer> extraRows = m_adapter.getExtraRows();
        if(extraRows != null) {
            m_stickyHeaderPositions.addAll(extraRows);
        }

        m_firstScrollableRow = 0;

        // count the sticky rows that start the table without a gap
        for (int i = 0; i < m_stickyHeaderPositions.size() && m_stickyHeaderPositions.contains(i); i++) {
            m_firstScrollableRow++;
        }

        // If fewer sticky rows now lie above the first row than are on screen, the first row moves
        // back by the difference, e.g. 3 on screen and 2 now move it back one; headerShifted is
        // set even when the difference is 0.
        int pendingStickyHeaderPositionsSize = getStickyPositionsUpTo(m_firstVisibleRow).size();
        if (m_stickyHeadersOnScreen >= pendingStickyHeaderPositionsSize) {
            m_firstVisibleRow = m_firstVisibleRow - (m_stickyHeadersOnScreen - pendingStickyHeaderPositionsSize);
            headerShifted = true;
        }
        requestLayout();
    }

    public void adjustForItemsChanged(int positionStart, int itemCount) {
        // Moves the first row back by the affected items before it: first 10, start 7 and count 5
        // cover 7 to 11, of which 7, 8 and 9 lie before, so the first row becomes 7; the result is
        // at least 0.
        if (positionStart < m_firstVisibleRow) {
            int positionEnd = positionStart + itemCount - 1;
            itemCount = itemCount - (positionEnd >= m_firstVisibleRow ? positionEnd - m_firstVisibleRow + 1 : 0);
            m_firstVisibleRow = Math.max(m_firstVisibleRow - itemCount, 0);
        }
    }

    public void prepareRelayout(boolean resetHorizontalScroll) {
        // Needs an adapter; the next pass measures every row with the recomputed fixed width.
        m_needsRemeasure = true;
        m_fixedColumnWidth = m_adapter.computeColumnsWidth(m_adapter.getLayoutModelValue()) - fixedColumnMargin;
        if (resetHorizontalScroll) {
            m_horizontalOffset = 0;
        }
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Row width follows the screen width again for the new adapter.
        m_screenRowWidth = ScreenMetrics.getWidth(m_context) - m_rightPadding;
        removeAllViews();
        if (newAdapter instanceof BaseFixedColumnTableRowAdapter) {
            m_adapter = BaseFixedColumnTableRowAdapter.class.cast(newAdapter);
            m_hasHeaderRow = m_adapter.hasLeadingRow();
            // With a leading row the fixed width stays 0 until it is taken from the first measured
            // row.
            if(!m_hasHeaderRow) {
                m_fixedColumnWidth = m_adapter.computeColumnsWidth(m_adapter.getLayoutModelValue()) - fixedColumnMargin;
            } else {
                m_fixedColumnWidth = 0;
            }
            m_stickyHeadersOnScreen = 0;
            if (m_hasHeaderRow) {
                // Position 0 is the sticky leading row, so scrolling starts at 1.
                m_firstVisibleRow = 1;
            }
        }
        // Runs for any adapter; it only acts while an adapter of the table type is kept.
        updateStickyPositions();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A null direction marks a layout not caused by scrolling for fillTable and
        // updateFirstVisibleRow.
        m_scrollDirectionDown = null;
        fillTable(recycler, m_fullRelayout);

        // Created after the fill; the vertical scrollbar methods use it.
        if (m_orientationHelper == null) {
            m_orientationHelper = OrientationHelper.createOrientationHelper(this, OrientationHelper.VERTICAL);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the first row and the horizontal offset are kept.
        Bundle bundle = new Bundle();
        bundle.putInt("first_visible_row", m_firstVisibleRow);
        bundle.putInt("horizontal_offset", m_horizontalOffset);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            m_firstVisibleRow = bundle.getInt("first_visible_row");
            m_horizontalOffset = bundle.getInt("horizontal_offset");
            // The restored offset may not fit the rows; the flag makes the next pass snap it.
            m_pendingRestore = true;
            requestLayout();
        }
    }

    public void resetScrollRemainder() {
        m_scrollRemainder = 0;
    }

    /**
     * Only the vertical sign matters: -1 for targets above the first visible row, 1 otherwise.
     */
    private PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        final int direction = targetPosition < m_firstVisibleRow ? -1 : 1;
        return new PointF(0, direction);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int targetRow) {

        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return FixedColumnTableLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    }
                };

        // targetRow counts from the first scrollable row, so the sticky run at the top is added.
        linearSmoothScroller.setTargetPosition(targetRow + m_firstScrollableRow);
        startSmoothScroll(linearSmoothScroller);
    }

    /**
     * When set, fillTable times each pass and logs the result.
     */
    public static Stopwatch profiler;

    /**
     * Gets the direction found when pace scrolling overflows: true for positive dx in
     * left-to-right layout or negative dx in right-to-left.
     */
    public interface ScrollListener {
        public void onStateChanged(boolean scrollDirection);
    }
}
