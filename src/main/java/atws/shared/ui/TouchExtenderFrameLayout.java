/*
 * Frame layout that captures every touch itself and re-dispatches a copy to its first child. The
 * copy's x is converted to the child's coordinates and clamped to the child's width, while y
 * passes through unchanged. hitRect is reused on each event to avoid allocating.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Intercepts all touch events and forwards them to the first child,
 * clamping the horizontal position into the child's bounds so that no touch event is missed.
 */
public class TouchExtenderFrameLayout extends FrameLayout {
    public Rect hitRect;

    public TouchExtenderFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHitRect();
    }

    public final void initHitRect() {
        hitRect = new Rect();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always true, so children never get events directly; every event goes through
        // onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int xPos = (int) event.getX();
        final int yPos = (int) event.getY();
        // Requires at least one child; with none, getChildAt returns null.
        final View child = getChildAt(0);
        child.getHitRect(hitRect);
        // A copy, so the original event's coordinates stay as they were.
        MotionEvent internalEvent = MotionEvent.obtain(event);
        if (xPos < hitRect.left) {
            internalEvent.setLocation(0, yPos);
        } else if (xPos > hitRect.right) {
            // Example: child hit rect 100 to 300 and x 350 gives 199, the child's last column.
            internalEvent.setLocation(hitRect.width() - 1, yPos);
        } else {
            // Example: x 150 with left 100 becomes 50 in child coordinates.
            internalEvent.setLocation(xPos - hitRect.left, yPos);
        }
        child.dispatchTouchEvent(internalEvent);
        // Consumes the event whatever the child returns.
        return true;
    }
}
