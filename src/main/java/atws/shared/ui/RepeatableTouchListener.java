package atws.shared.ui;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import utils.CommonUtils;

/**
 * While touched, it repeats triggerAction from a timer. The first tick is at 250 ms, then one
 * every 100 ms, and the action fires when a tick's count reaches remaining.
 */
public abstract class RepeatableTouchListener  implements View.OnTouchListener {

    public final Timer timer;
    public boolean touchEnded;
    public RepeatTask repeatTask;
    public Rect hitRect;
    /**
     * Computed once from the first view's display metrics as 200 dp in pixels, then shared by all
     * instances.
     */
    public static int touchThresholdPx = -1;

    /**
     * Use the same daemon thread for all instances of RepeatableTouchListener,
     * instead of maintaining one thread per view.
     * Held weakly so the timer can be collected once no listener uses it.
     */
    public static WeakReference sharedTimerRef;

    public abstract void triggerAction(View view);

    public RepeatableTouchListener() {
        timer = createSharedTimer();
        hitRect = new Rect();
    }

    /**
     * Returns the shared timer, creating a new one if the previous one has been collected.
     */
    public static Timer createSharedTimer() {
        // The timer is reused while any listener still holds it. Its daemon thread does not keep
        // the process alive.
        Timer timer = sharedTimerRef != null ? (Timer) sharedTimerRef.get() : null;
        if (timer != null) {
            return timer;
        }
        timer = new Timer("Repeatable touch listener", true);
        sharedTimerRef = new WeakReference(timer);
        return timer;
    }

    // Helper method to measure the distance between ranges.
    public final int distanceToRange(int left, int right, int pos) {
        int leftDistance = left - pos;
        int rightDistance = pos - right;

        int distance;
        if (leftDistance < 0 && rightDistance < 0) {
            distance = 0; // the point is on the range.
        } else if (leftDistance > 0 && rightDistance > 0) {
            distance = Math.min(leftDistance, rightDistance);
        } else {
            distance = Math.max(leftDistance, rightDistance);
        }

        return distance;
    }

    // Measures distance between point and rectangle.
    public final int distanceToRect(Rect rect, int xPos, int yPos) {
        int xDistance = distanceToRange(rect.left, rect.right, xPos);
        int yDistance = distanceToRange(rect.top, rect.bottom, yPos);
        return (int)Math.sqrt((xDistance * xDistance) + (yDistance * yDistance));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on views that are not visible are ignored, apart from ending any repeat in progress.
        if (v.getVisibility() != View.VISIBLE) {
            touchEnded = true;
            if (repeatTask != null) {
                repeatTask.cancel();
            }
            return false;
        }

        if (touchThresholdPx == -1) {
            touchThresholdPx=(int)  TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 200,v.getResources().getDisplayMetrics());
        }

        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                touchEnded = false;
                if (repeatTask != null) {
                    repeatTask.cancel();
                }
                repeatTask = new RepeatTask(v, 5, true);

                // With remaining 5, the first action fires on the sixth tick, at about 750 ms.
                // Acceleration then lowers remaining by one after each fire, down to 0, where
                // every tick fires.
                timer.schedule(repeatTask, 250, 100);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchEnded = true;
                // Relies on ACTION_DOWN having created repeatTask.
                repeatTask.cancel();
                break;

            case MotionEvent.ACTION_MOVE:
                touchEnded = false;

                // The hit rect is in parent coordinates, so the event position is shifted by the
                // view's left and top.
                v.getHitRect(hitRect);
                if (hitRect.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
                    // Still in view.
                    return false;
                }

                if(repeatTask.accelerate)
                {
                    // Touch moved, don't accelerate anymore.
                    repeatTask.accelerate = false;
                }

                // We don't just disable the repeater, we slow down the repeater
                // as a way to give visual feedback. Since we are updating state
                // from another thread, ensure that these are atomic by making
                // sure they are volatile.
                int tapSlowdown = distanceToRect(hitRect, (int) event.getX() + v.getLeft(),
                        (int) event.getY() + v.getTop());
                // A zero distance becomes 1, which avoids division by zero below.
                if (tapSlowdown == 0) {
                    tapSlowdown = 1;
                }
                // Example with a 600 px threshold: 100 px away gives 5, 200 px gives 3, and 1000
                // px gives 0, which fires every tick.
                tapSlowdown = Math.min(touchThresholdPx / tapSlowdown, 5);

                if (repeatTask.remaining != tapSlowdown) {
                    repeatTask.remaining = tapSlowdown;
                }
                break;
            default:
                touchEnded = true;
                repeatTask.cancel();
                CommonUtils.logWarning("Unexpected MotionEvent.getAction() = " + event.getAction() + " arrived.");
        }

        // Always returns false, so the view still handles the touch itself.
        return false;
    }


    public class RepeatTask extends TimerTask {
        /**
         * Volatile because the UI thread writes these fields while the timer thread reads them.
         */
        public volatile int remaining;
        public volatile boolean accelerate;
        public final View targetView;
        public int repeatCount = 0;


        public RepeatTask(View targetView, int remaining, boolean accelerate) {
            this.targetView = targetView;
            this.remaining = remaining;
            this.accelerate = accelerate;
        }

        @Override
        public void run() {
            // This runs on the timer thread. The action is posted to the view and skipped if the
            // touch ended in the meantime.
            if (repeatCount++ >= remaining) {
                repeatCount = 0;

                if (accelerate) {
                    remaining = Math.max(remaining - 1, 0);
                }

                targetView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!touchEnded) {
                            triggerAction(targetView);
                        }
                    }
                });
            }
        }
    }
}
