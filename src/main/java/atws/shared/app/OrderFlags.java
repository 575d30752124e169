package atws.shared.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * One pending timed task on the main thread (an auto-unsubscribe, a connection drop, an
 * auto-logout). Scheduling replaces the pending task; resume cancels it. The minute tick runs a
 * task whose time has passed while the handler was held up (e.g. while the device slept).
 */
public class OrderFlags {
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private Runnable m_task;
    private long m_dueTime;
    private final Runnable m_fire = this::fire;
    private boolean m_stopped;
    private long m_stopTime;
    private long m_resumeTime;

    public synchronized void schedule(long delayMillis, Runnable task) {
        m_handler.removeCallbacks(m_fire);
        m_task = task;
        m_dueTime = SystemClock.elapsedRealtime() + delayMillis;
        m_handler.postDelayed(m_fire, delayMillis);
    }

    public synchronized boolean isScheduled() {
        return m_task != null;
    }

    /** The app is active again: the pending task is cancelled. */
    public synchronized void resume() {
        m_handler.removeCallbacks(m_fire);
        m_task = null;
    }

    /** Runs the pending task when its time has passed. */
    public void onTimeTick() {
        boolean due;
        synchronized (this) {
            due = m_task != null && SystemClock.elapsedRealtime() >= m_dueTime;
        }
        if (due) {
            fire();
        }
    }

    /** The app went to the background: the pause starts now. */
    public synchronized void onStop() {
        m_stopped = true;
        m_stopTime = SystemClock.elapsedRealtime();
    }

    public synchronized boolean isStopped() {
        return m_stopped;
    }

    /** How long the app has been (or was last) in the background, in ms; 0 before any pause. */
    public synchronized long getPauseDuration() {
        return m_stopTime == 0 ? 0 : (m_stopped ? SystemClock.elapsedRealtime() : m_resumeTime) - m_stopTime;
    }

    /** The app is in the foreground again: the pending task is cancelled. */
    public void onResume() {
        synchronized (this) {
            m_stopped = false;
            m_resumeTime = SystemClock.elapsedRealtime();
        }
        resume();
    }

    /** The minute tick: a task whose time has passed runs. */
    public void onTick() {
        onTimeTick();
    }

    private void fire() {
        Runnable task;
        synchronized (this) {
            m_handler.removeCallbacks(m_fire);
            task = m_task;
            m_task = null;
        }
        if (task != null) {
            task.run();
        }
    }
}
