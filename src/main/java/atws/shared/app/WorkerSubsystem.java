package atws.shared.app;

import android.os.Handler;
import android.os.HandlerThread;

import utils.CommonUtils2;

/**
 * The one background worker of the platform: tasks posted here run one after another on its own
 * thread, off the main thread. It exists between start4() and shutdown().
 */
public class WorkerSubsystem {
    private static volatile WorkerSubsystem s_instance;

    private final HandlerThread m_thread;
    private final Handler m_handler;

    private WorkerSubsystem() {
        m_thread = new HandlerThread("WorkerSubsystem");
        m_thread.start();
        m_handler = new Handler(m_thread.getLooper());
    }

    /** Null before start4() and after shutdown(). */
    public static WorkerSubsystem getInstance() {
        return s_instance;
    }

    public static synchronized void start4() {
        if (s_instance == null) {
            s_instance = new WorkerSubsystem();
            CommonUtils2.logWithFlag("WorkerSubsystem started", true);
        }
    }

    /** Stops the worker; tasks already queued still run, new ones are refused. */
    public static synchronized void shutdown() {
        WorkerSubsystem worker = s_instance;
        s_instance = null;
        if (worker != null) {
            worker.m_thread.quitSafely();
            CommonUtils2.logWithFlag("WorkerSubsystem stopped", true);
        }
    }

    /** Posts to the worker; without one the task is dropped with a warning. */
    public static void postTask(Runnable task) {
        WorkerSubsystem worker = s_instance;
        if (worker != null) {
            worker.post(task);
        } else {
            CommonUtils2.logWarning("WorkerSubsystem.postTask: worker is not running, task dropped: " + task);
        }
    }

    public void post(Runnable task) {
        if (!m_handler.post(task)) {
            CommonUtils2.logWarning("WorkerSubsystem.post: worker is stopping, task dropped: " + task);
        }
    }
}
