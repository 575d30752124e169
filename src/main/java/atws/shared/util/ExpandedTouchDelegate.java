/*
 * Widens the touchable area of child views by giving each enlarged child its own plain
 * TouchDelegate, held in one list. addExpandedDelegate computes each enlarged rectangle after
 * layout, onTouchEvent offers every event to all of them, and clearDelegates drops them.
 */
package atws.shared.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper to extend touch area for any viewport to active area of another viewport.
 * It's using invisible delegate to increase the touch area to specify the offsets.
 */
public class ExpandedTouchDelegate extends TouchDelegate {

    public static final Rect tempRect = new Rect();

    public final List<TouchDelegate> delegates = new ArrayList();

    public ExpandedTouchDelegate(View view) {
        super(tempRect, view);
    }

    public void addExpandedDelegate(final View delegateView, final int top, final int left, final int bottom, final int right) {
        // Posted so the hit rectangle is read after layout; until the runnable runs, the new
        // delegate is absent. Offsets are added to each edge as given, e.g. hit rect
        // (100,100,200,200) with top and left -20 and bottom and right 20 becomes (80,80,220,220).
        delegateView.post(new Runnable() {
            @Override
            public void run() {
                Rect hitRect = new Rect();
                delegateView.getHitRect(hitRect);

                hitRect.right += right;
                hitRect.left += left;
                hitRect.top += top;
                hitRect.bottom += bottom;
                TouchDelegate touchDelegate = new TouchDelegate(hitRect, delegateView);
                delegates.add(touchDelegate);
            }
        });
    }

    public void expandTouchArea(View delegateView, Rect padding) {
        addExpandedDelegate(delegateView, padding.top, padding.left, padding.bottom, padding.right);
    }

    public void clearDelegates() {
        delegates.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        float x = event.getX();
        float y = event.getY();
        for (TouchDelegate delegate : delegates) {
            // Restores the original coordinates before each delegate, because TouchDelegate may
            // rewrite the event location when it forwards it. The result is true if any delegate
            // handled the event.
            event.setLocation(x, y);
            result |= delegate.onTouchEvent(event);
        }
        return result;
    }
}
