/*
 * Extends SlidingPaneLayout to decide which touches it keeps. A slide listener records whether the
 * pane is fully open. onTouchEvent treats the second child as the panel and tests the touch
 * position against its bounds. It consumes a release inside the open panel, closes the pane on a
 * short tap that starts and ends inside the panel while it is not open, and reports a press as
 * handled only when it lands inside the panel.
 */
package atws.activity.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import utils.CommonUtils2;

public class TransparentSlidingPaneLayout extends SlidingPaneLayout {

    /**
     * True only while the slide offset is exactly 1.0; any partial slide sets it false.
     */
    public boolean mIsPaneOpen;
    public float mDownX;
    public final int mTouchSlop;
    /**
     * Despite its name, it stores whether the pane was open at the last down event.
     */
    public boolean mWasPaneHidden;

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movement in pixels below which a gesture still counts as a tap.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        addPaneOpenListener();
    }

    public static void setPaneOpen(TransparentSlidingPaneLayout layout, boolean paneOpen) {
        layout.mIsPaneOpen = paneOpen;
    }

    public final void addPaneOpenListener() {
        addPanelSlideListener(new SlidingPaneLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                setPaneOpen(TransparentSlidingPaneLayout.this, slideOffset == 1.0f);
            }
        });
    }

    /**
     * In right-to-left layouts the right edge is inclusive and the left edge is exclusive;
     * otherwise the left edge is inclusive and the right edge is exclusive. Top is inclusive and
     * bottom is exclusive. For example, with LTR, left 0, right 100 and left padding 10 counted: x
     * 5 is outside, x 10 is inside and x 100 is outside.
     */
    public final boolean isTouchInside(View view, int x, int y, boolean shouldIgnorePadding) {
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            int padding = shouldIgnorePadding ? view.getPaddingRight() : 0;
            return x <= view.getRight() - padding && x > view.getLeft()
                    && y >= view.getTop() && y < view.getBottom();
        }
        int padding = shouldIgnorePadding ? view.getPaddingLeft() : 0;
        return x >= view.getLeft() + padding && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        // The layout must have at least two children, since a null panel would fail in
        // isTouchInside.
        View panel = getChildAt(1);
        int action = ev.getActionMasked();

        // The panel's padding is excluded from the hit area only while the pane is open.
        boolean shouldIgnorePadding = mIsPaneOpen;
        boolean isInsidePanel = isTouchInside(panel, (int) x, (int) y, shouldIgnorePadding);
        if (action == MotionEvent.ACTION_UP && isInsidePanel) {
            if (mIsPaneOpen) {
                return true;
            } else {
                CommonUtils2.logDebug("UP, touchWhenClosed=" + mWasPaneHidden);
                // a tap (no horizontal drag) on the closed pane closes it
                if (!mWasPaneHidden && Math.abs(x - mDownX) <= mTouchSlop) {
                    closePane();
                }
            }
        }
        // The superclass always sees the event, except for a release inside the open panel, which
        // has already returned.
        boolean isHandled = super.onTouchEvent(ev);

        // only a gesture that starts inside the panel is consumed
        if (action == MotionEvent.ACTION_DOWN) {
            // The open state and x position are saved at the down event for the check on the next
            // release.
            mWasPaneHidden = shouldIgnorePadding;
            mDownX = x;
            if (isInsidePanel) {
                return isHandled;
            }
        }

        // Every other event reports false, whatever the superclass returned.
        return false;
    }

}
