package atws.shared.app;

import android.app.Activity;

import app.login.UserCredentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The part of the app that runs the login and the work that follows it, as seen by the helpers
 * that need a screen: it posts to the screen, names the current activity, keeps the queue of
 * pending tasks and knows the credentials a relogin uses.
 */
public interface AppActivityHost {

    void postToUi(Runnable runnable);

    Activity getActivity();

    TaskRunner getTaskRunner();

    /** The credentials that a relogin sends again. */
    UserCredentials getNavigator();

    /**
     * Runs the host's tasks one after another on the worker (on the main thread while there is
     * none): each waits in the queue until the one before it has finished.
     */
    class TaskRunner {
        private final LinkedList<Runnable> m_queue = new LinkedList<>();
        private final List<Runnable> m_running = new ArrayList<>();

        public synchronized void add(Runnable task) {
            m_queue.add(task);
            if (m_running.isEmpty()) {
                runNext();
            }
        }

        /** The tasks that wait. */
        public synchronized List<Runnable> getQueue() {
            return Collections.unmodifiableList(new ArrayList<>(m_queue));
        }

        /** The task that runs now (none or one). */
        public synchronized List<Runnable> getRunningActions() {
            return Collections.unmodifiableList(new ArrayList<>(m_running));
        }

        public synchronized void clear() {
            m_queue.clear();
        }

        private synchronized void runNext() {
            final Runnable task = m_queue.poll();
            if (task == null) {
                return;
            }
            m_running.add(task);
            Runnable step = () -> {
                try {
                    task.run();
                } finally {
                    synchronized (TaskRunner.this) {
                        m_running.remove(task);
                        runNext();
                    }
                }
            };
            WorkerSubsystem worker = WorkerSubsystem.getInstance();
            if (worker != null) {
                worker.post(step);
            } else {
                BaseTwsPlatform.post(step);
            }
        }
    }
}
