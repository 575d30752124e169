/*
 * A WebView that joins the AndroidX nested-scrolling protocol as a child. Its touch handling first
 * offers vertical drags to a parent, then reports the part it scrolls and the part left over at
 * the content edges. Scrolls not driven by a touch, such as flings, are reported from
 * onScrollChanged inside a short non-touch nested scroll. currentScrollY tracks the reported
 * position, and a listener gets it after each change. When the broadcastOverscroll attribute is
 * set, overscroll deltas are also sent as a local broadcast.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.resources.StyleableAttrs;

public class NestedScrollingWebView
    extends GuardedWebView
    implements NestedScrollingChild {

    public final int[] scrollConsumed;
    public final int[] scrollOffset;
    public final NestedScrollingChildHelper nestedScrollHelper;
    /**
     * The vertical position last reported to the nested-scroll parent and to the listener.
     */
    public int currentScrollY;
    /**
     * Holds the last scroll delta (y minus oldy), not a position. It is used as the unconsumed
     * amount when a non-touch scroll reaches the top.
     */
    public int previousScrollY;
    public VerticalScrollListener verticalScrollListener;
    public LocalBroadcastManager broadcastManager;
    public float lastTouchY;
    /**
     * True between a touch DOWN whose nested scroll a parent accepted and the matching UP or
     * CANCEL.
     */
    public boolean nestedScrollActive;

    public NestedScrollingWebView(Context context) {
        super(context);
        scrollConsumed = new int[2];
        scrollOffset = new int[2];
        currentScrollY = 0;
        previousScrollY = 0;
        // The helper must exist before setNestedScrollingEnabled, because the override below calls
        // into it.
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        // A null attribute set skips attribute reading, so views built this way never broadcast
        // overscroll.
        readAttributes(context, null, 0);
    }

    public NestedScrollingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollConsumed = new int[2];
        scrollOffset = new int[2];
        currentScrollY = 0;
        previousScrollY = 0;
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        readAttributes(context, attrs, 0);
    }

    private void notifyScrollListener() {
        if (verticalScrollListener != null) {
            verticalScrollListener.onScrollChanged2(this.currentScrollY);
        }
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    public boolean dispatchPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow, int scrollType) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, scrollType);
    }

    public boolean dispatchScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int scrollType) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, scrollType);
    }

    public final void readAttributes(Context context, AttributeSet attributeSet, int theme) {
        if (attributeSet != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, StyleableAttrs.NestedScrollingWebView, theme, 0);
            boolean scrollHGuard = typedArray.getBoolean(StyleableAttrs.NestedScrollingWebView_broadcastOverscroll, false);
            if (scrollHGuard) {
                broadcastManager = LocalBroadcastManager.getInstance(context);
            }
            typedArray.recycle();
        }
    }

    public boolean startScroll(int axes, int scrollType) {
        return nestedScrollHelper.startNestedScroll(axes, scrollType);
    }

    @Override
    public void onDetachedFromWindow() {
        this.nestedScrollHelper.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        int overscrollUp;
        if (!this.nestedScrollActive) {
            // Axis 2 is vertical and type 1 is non-touch. Each such scroll change is wrapped in
            // its own start, dispatch and stop.
            this.startScroll(2, 1);
            int scrolledSoFar = this.currentScrollY + (y - oldy);
            int scrollRemaining = y - scrolledSoFar;
            // This always ends at y, and the consumed amount dispatched works out to y minus the
            // old currentScrollY. For example, with currentScrollY 100, oldy 100 and y 130,
            // scrolledSoFar is 130, scrollRemaining is 0, and 30 is dispatched.
            this.currentScrollY = scrolledSoFar + scrollRemaining;
            overscrollUp = 0;
            if (y == 0) {
                overscrollUp = this.previousScrollY;
            }
            this.dispatchScroll(0, (y - oldy) + scrollRemaining, 0, overscrollUp, this.scrollOffset, 1);
            this.stopScroll(1);
        } else if (this.currentScrollY != y) {
            overscrollUp = y - this.currentScrollY;
            this.dispatchScroll(0, overscrollUp, 0, 0, this.scrollOffset, 0);
            this.currentScrollY += overscrollUp;
        }

        this.previousScrollY = y - oldy;
        this.notifyScrollListener();
    }

    @Override
    public void onStopNestedScroll(View target) {
        nestedScrollHelper.onStopNestedScroll(target);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The masked actions are DOWN (0), UP (1), MOVE (2) and CANCEL (3). MOVE returns its own
        // result; the others fall through to the WebView.
        switch (action) {
            case 0:
                this.handleTouchStart(event);
                break;
            case 1:
            case 3:
                this.handleTouchEnd();
                break;
            case 2:
                return this.handleTouchMove(event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean overScrollBy(
        int deltaX,
        int deltaY,
        int scrollX,
        int scrollY,
        int scrollRangeX,
        int scrollRangeY,
        int maxOverScrollX,
        int maxOverScrollY,
        boolean isTouchEvent) {
        // Only set when the broadcastOverscroll attribute was true; the base overscroll handling
        // runs either way.
        if (this.broadcastManager != null) {
            Intent intent = new Intent("WebViewOverscrollAction");
            intent.putExtra("WebViewHorizontalOverscroll", deltaX);
            intent.putExtra("WebViewVerticalOverscroll", deltaY);
            this.broadcastManager.sendBroadcast(intent);
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void stopScroll(int nestedScrollType) {
        nestedScrollHelper.stopNestedScroll(nestedScrollType);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    public void setOnVerticalScrollChangeListener(VerticalScrollListener verticalScrollListener) {
        this.verticalScrollListener = verticalScrollListener;
        this.notifyScrollListener();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll();
    }

    private void handleTouchStart(MotionEvent event) {
        this.lastTouchY = event.getRawY();
        // Ends any touch nested scroll left open before starting a new vertical one.
        this.stopScroll(0);
        this.nestedScrollActive = this.startScroll(2, 0);
    }

    private void handleTouchEnd() {
        if (this.nestedScrollActive) {
            this.stopScroll(0);
            this.nestedScrollActive = false;
        }

    }

    private boolean handleTouchMove(MotionEvent event) {
        if (this.nestedScrollActive) {
            // The delta is positive when the finger moves up, meaning content scrolls down. The
            // parent may consume part of it in the pre-scroll, and the rest becomes dy.
            int deltaY = Math.round(this.lastTouchY - event.getRawY());
            int dy = deltaY;
            if (this.dispatchPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset, 0)) {
                dy = deltaY - this.scrollConsumed[1];
            }

            this.lastTouchY = event.getRawY();
            int previousY = this.getScrollY();
            int currentY = previousY + dy;
            int overflowY = 0;
            int maxY;
            if (dy > 0) {
                maxY = this.computeVerticalScrollOffset();
                float ratio = 1.0F;
                if (previousY != 0 && maxY != 0) {
                    ratio = (float) previousY / (float) maxY;
                }

                // The limit is the scrollable range times the ratio of getScrollY to
                // computeVerticalScrollOffset, where the ratio is 1 if either is 0. For range
                // 2000, extent 500 and equal positions, the limit is 1500. A currentY of 1520
                // gives an overflow of 20 and reduces dy by 20.
                maxY = (int) ((float) (this.computeVerticalScrollRange() - this.computeVerticalScrollExtent()) * ratio);
                if (currentY >= maxY) {
                    overflowY = currentY - maxY;
                    dy -= overflowY;
                }
            } else if (currentY <= 0) {
                overflowY = currentY;
                dy -= currentY;
            }

            this.dispatchScroll(0, dy, 0, overflowY, this.scrollOffset, 0);

            this.currentScrollY += dy;
            this.notifyScrollListener();
            // The WebView still handles the move itself after the parent has been told.
            return super.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    public interface VerticalScrollListener {

        void onScrollChanged2(int i);
    }
}
