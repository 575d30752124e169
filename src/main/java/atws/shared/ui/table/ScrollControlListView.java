/*
 * List view that defers scroll adjustments until after layout. Callers store a pending row with
 * setClickedRow or scrollToRow. layoutChildren then posts alignTask or selectTask, which read
 * fresh child positions, adjust the scroll and clear their own pending value. A pending top wins,
 * so a pending selection waits for a layout that has no pending top.
 */
package atws.shared.ui.table;

import app.resources.ColorRes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScrollControlListView extends PaceableListView {
    public Integer pendingTopPosition;
    public Integer pendingSelection;

    public ScrollControlListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /** Add footer view to the list and mark it as a footer.
     * @param view footer view
     * @param data  Object
     * @param isSelectable boolean
     */
    @Override
    public void addFooterView(View view, Object data, boolean isSelectable) {
        super.addFooterView(view, data, isSelectable);
        view.setTag(ColorRes.footerViewTag, Boolean.TRUE);
    }

    public Integer getPendingTop() {
        return pendingTopPosition;
    }

    public void setPendingTop(Integer pendingTop) {
        pendingTopPosition = pendingTop;
    }


    public void setPendingSelection(Integer pendingSelection) {
        this.pendingSelection = pendingSelection;
    }

    /**
     * Brings the row into view after the next layout, unless it is visible then.
     */
    public void scrollToRow(int row) {
        // requestLayout forces the layout pass whose layoutChildren posts selectTask.
        setPendingSelection(row);
        requestLayout();
    }

    /**
     * The row the user tapped: after the next layout, when it is the first or the last visible
     * row, the list aligns it to its edge.
     */
    public void setClickedRow(int row) {
        // Unlike scrollToRow, no layout is requested; the alignment waits for whatever layout
        // happens next.
        setPendingTop(row);
    }

    /** Restores the pending scroll position or selection after layout. */
    @Override
    public void layoutChildren() {

        int itemCount = getCount();
        int adapterCount = getAdapter().getCount();
        // A count mismatch is only logged; layout still proceeds.
        if (  itemCount != adapterCount)
        {
            utils.CommonUtils2.logError("ScrollControlListView.layoutChildren() items mismatch: listItemCount(" + itemCount + ") != adapterItemCount(" + adapterCount +")");
        }

        super.layoutChildren();

        // Posting runs the task after this layout pass, when visible positions and child bounds
        // are final.
        if (pendingTopPosition != null) {
            post(alignTask);
        } else if (pendingSelection != null){
            post(selectTask);
        }
    }



    public final Runnable alignTask = new Runnable() {
        @Override
        public void run() {
            final Integer pendingTop = takePendingTop(ScrollControlListView.this);
            if (pendingTop != null) {
                // Shifts the list so the last visible child's bottom meets the list's bottom edge,
                // keeping the same first position. Example: height 800, last child bottom 850,
                // first child top -20 give top = -850 + 800 - 20 = -70, moving every row up by 50.
                if (pendingTop == getLastVisiblePosition()) {
                    final int top = -getChildAt(getChildCount() - 1).getBottom() + getHeight() + getChildAt(0).getTop();
                    smoothScrollToPositionFromTop(getFirstVisiblePosition(), top);
                }
                if (pendingTop == getFirstVisiblePosition()) {
                    smoothScrollToPositionFromTop(getFirstVisiblePosition(), 0);
                }
            }
            storePendingTop(ScrollControlListView.this, null);
        }

    };

    public final Runnable selectTask = new Runnable() {
        @Override
        public void run() {
            Integer pendingSelection = takePendingSelection(ScrollControlListView.this);
            if(pendingSelection != null) {
                // Rows already visible are left in place; a row outside the visible range is
                // selected, which scrolls it into view.
                if(pendingSelection < getFirstVisiblePosition() || pendingSelection > getLastVisiblePosition()) {
                    setSelection(pendingSelection);
                }
            }

            storePendingSelection(ScrollControlListView.this, null);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        try {
            // Any Throwable from the superclass touch handling is logged, and the event is
            // reported as not handled.
            handled = super.onTouchEvent(ev);
        } catch (Throwable e) {
            utils.CommonUtils2.logErrorWithCause("onTouchEvent error caught!", e);
        }
        return handled;
    }

    /**
     * Reads without clearing; each task clears the value through the store helpers when done.
     */
    public static Integer takePendingTop(final ScrollControlListView view) {
        return view.getPendingTop();
    }

    public static Integer takePendingSelection(final ScrollControlListView view) {
        return view.pendingSelection;
    }

    public static void storePendingTop(final ScrollControlListView view, final Integer value) {
        view.setPendingTop(value);
    }

    public static void storePendingSelection(final ScrollControlListView view, final Integer value) {
        view.setPendingSelection(value);
    }


}
