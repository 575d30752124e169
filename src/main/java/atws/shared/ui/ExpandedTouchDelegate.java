/*
 * Forwards touches on a target rectangle to a delegate view, moving each event's coordinates into
 * the delegate so that the delegate decides its own press state. A down inside the rectangle
 * starts a gesture. Moves and the up are then placed inside the delegate while the finger stays
 * within the rectangle grown by the touch slop, and placed far outside the delegate otherwise, so
 * it can drop its press.
 */
package atws.shared.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * {@link android.view.TouchDelegate} whose hit area, once a touch has started inside it,
 * is expanded by the touch slop.
 */
public class ExpandedTouchDelegate extends TouchDelegate {
    public View delegateView;
    /**
     * True from a down inside hitRect until the next down or a cancel; up and move are forwarded
     * only while it is set.
     */
    public boolean pressedInside;
    public int touchSlop;
    public Rect hitRect;
    public Rect expandedHitRect;

    public ExpandedTouchDelegate(Rect targetRect, View delegateView) {
        super(targetRect, delegateView);
        hitRect = targetRect;
        touchSlop = ViewConfiguration.get(delegateView.getContext()).getScaledTouchSlop();
        expandedHitRect = new Rect(targetRect);
        // Negative insets grow the rectangle; for example, a 0,0,100,100 target with slop 8
        // becomes -8,-8,108,108.
        expandedHitRect.inset(-touchSlop, -touchSlop);
        this.delegateView = delegateView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        boolean sendToDelegate = false;
        // Stays true for down and cancel, so those events are placed inside the delegate.
        boolean hit = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedInside = false;
                if (hitRect.contains(x, y)) {
                    pressedInside = true;
                    sendToDelegate = true;
                }   break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                sendToDelegate = pressedInside;
                hit = expandedHitRect.contains(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                sendToDelegate = pressedInside;
                pressedInside = false;
                break;
        }
        if (sendToDelegate) {
            if (hit) {
                // 99% is largest coord within bounds, see View.getHitRect(Rect):
                // rect.right = mRight - mLeft - 1;
                // rect.bottom = mBottom - mTop - 1;
                event.setLocation(delegateView.getWidth() * 0.99f, delegateView.getHeight() / 2);
            } else {
                // Outside bounds with the buffer added, make final decision.
                event.setLocation(- 2 * touchSlop, - 2 * touchSlop);
            }

            // Returns the delegate's dispatch result; events that are not forwarded return false.
            return delegateView.dispatchTouchEvent(event);
        }

        return false;
    }
}
