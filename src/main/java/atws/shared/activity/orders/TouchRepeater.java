/*
 * Turns a press on a view into onRepeat callbacks. A quick tap fires once on release; holding for
 * 300 milliseconds starts repeated firing with a shrinking delay. A java.util.Timer thread drives
 * the timing, and each firing is posted to a Handler, so haptic feedback and the listener run on
 * the thread that created the repeater. m_lock guards m_repeatTimer. scheduleRepeat reschedules
 * itself only while a timer exists, so stopTimer ends the chain.
 */
package atws.shared.activity.orders;

import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class TouchRepeater implements View.OnTouchListener {

    /**
     * Repeats so far in the current hold; reset to 0 by stopTimer.
     */
    public final AtomicInteger m_repeatCount = new AtomicInteger();
    public Timer m_repeatTimer;
    /**
     * Bound to the looper of the thread that constructed this object.
     */
    public final Handler m_h = new Handler();
    public final Object m_lock = new Object();
    public final boolean isUp;
    public final Listener listener;

    public TouchRepeater(boolean isUp, Listener listener) {
        this.isUp = isUp;
        this.listener = listener;
    }

    public static void scheduleRepeatFor(TouchRepeater repeater, View view, boolean auto) {
        repeater.scheduleRepeat(view, auto);
    }

    public final void scheduleRepeat(final View view, boolean auto) {
        synchronized (m_lock) {
            if (m_repeatTimer != null) {
                // first increase the timer run count and calculate delay for next launch:
                // minimum request delay 50 milliseconds.
                // the first repeat waits 450 milliseconds.
                // delay is minus 50 milliseconds after each timer launch.
                long delay = 0;
                if (auto) {
                    // The repeat count gives delays of 450, 400, down to 50 milliseconds for
                    // repeats 1 to 9. From the tenth repeat the formula gives 0 or less, which is
                    // clamped to 50.
                    delay = 500 - (m_repeatCount.incrementAndGet() * 50);
                    delay = delay > 0 ? delay : 50;
                }

                //and just schedule task on timer
                m_repeatTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        postFire(view);
                        scheduleRepeat(view, true);
                    }
                }, delay);
            }
        }
    }

    /**
     * Callers hold m_lock. Cancelling and nulling the timer makes any later scheduleRepeat call
     * stop rescheduling.
     */
    public final void stopTimer() {
        if (m_repeatTimer != null) {
            m_repeatTimer.cancel();
            m_repeatTimer = null;
            m_repeatCount.set(0);
        }
    }

    public void stop() {
        synchronized (m_lock) {
            stopTimer();
        }
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        // Hidden or gone views get no repeat handling.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // then we begin to listen for long click event
            synchronized (m_lock) {
                stopTimer();
                // schedule long click only if user hold button for at least 300 milliseconds
                m_repeatTimer = new Timer("Long Press-" + (isUp ? "UP" : "DOWN") + "-Spinner");
                m_repeatTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The first call after the hold has auto false, so it fires with no delay
                        // and does not count as a repeat.
                        scheduleRepeat(view, false);
                    }
                }, 300);
            }
        } else if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP) {
            // first stop timer if scheduled
            synchronized (m_lock) {
                if (m_repeatTimer != null) {
                    stopTimer();
                    // A release fires once more even after repeats have run, since the timer
                    // exists for the whole press.
                    if (action == MotionEvent.ACTION_UP) {
                        // and just fire short click event
                        postFire(view);
                    }
                }
            }
        }
        // Returning false leaves the event to the view's own handling.
        return false;
    }

    public final void fireAction(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        listener.onRepeat(isUp);
    }

    public void postFire(final View view) {
        m_h.post(new Runnable() {
            public void run() {
                fireAction(view);
            }
        });
    }

    public interface Listener {
        void onRepeat(boolean up);
    }
}
