/*
 * Runs submitted Runnables in order on one background thread. enqueue adds a task to the front
 * buffer under _lock and notifies. QueueWorker waits on _lock while the front buffer is empty,
 * swaps the buffers while still holding it, then runs the back buffer under the queue's own lock,
 * so producers are not blocked. flushQueue lets another thread take both locks and run everything
 * pending itself. Subclasses supply onUncaughtError, and start must be called before the worker
 * runs any queued task.
 */
package utils;

import app.thread.DumpableThread;

import java.util.Enumeration;
import java.util.Vector;

public abstract class TaskQueueThread {
    public TaskQueue _queue = new TaskQueue(null);
    /**
     * Guards the front buffer and the swap; enqueue and the worker's wait and notify both use it.
     */
    public final Object _lock = new Object();
    public final Thread _thread;

    /**
     * Double-buffered task queue: producers add to the front buffer, the worker swaps
     * the buffers and runs the back buffer.
     */
    public static class TaskQueue {
        public Vector _queueFront;
        public Vector _queueBack;
        /**
         * Held while a buffer's tasks run, so a flushing thread and the worker never run tasks at
         * the same time.
         */
        public final Object _lock;

        public TaskQueue(ReservedMarker reservedMarker) {
            this();
        }

        public TaskQueue() {
            this._lock = new Object();
            this._queueFront = new Vector<>();
            this._queueBack = new Vector<>();
        }

        /**
         * Not synchronized itself; callers hold the outer _lock, which keeps an add from landing
         * in a buffer during a swap.
         */
        public void add(Runnable runnable) {
            this._queueFront.addElement(runnable);
        }

        /**
         * Runs the back buffer first, which holds older tasks the worker swapped out but has not
         * run yet, then swaps and runs the newer front tasks, keeping submission order. flushQueue
         * calls it with both locks held.
         */
        public void drainTasks() {
            runPending();
            swap();
            runPending();
        }

        public void runPending() {
            synchronized (this._lock) {
                runAll(this._queueBack);
            }
        }

        public final void runAll(Vector vector) {
            if (!vector.isEmpty()) {
                Enumeration elements = vector.elements();
                while (elements.hasMoreElements()) {
                    Runnable runnable = (Runnable) elements.nextElement();
                    long currentTimeMillis = System.currentTimeMillis();
                    runnable.run();
                    // Each task is timed; for example, one taking 620 ms logs "....Task executed
                    // in 620 ms.... " followed by the task's toString.
                    long elapsed = System.currentTimeMillis() - currentTimeMillis;
                    // Report tasks that take longer than half a second
                    if (elapsed > 500) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("....Task executed in ");
                        sb.append(elapsed);
                        sb.append(" ms.... ");
                        sb.append(runnable);
                        CommonUtils2.logWithFlag(sb.toString(), true);
                    }
                }
                // Cleared only after every task has run, leaving the emptied vector ready to serve
                // as the next front buffer.
                vector.removeAllElements();
            }
        }

        public Object getLock() {
            return this._lock;
        }

        public void swap() {
            Vector vector = this._queueFront;
            this._queueFront = this._queueBack;
            this._queueBack = vector;
        }
    }

    public class QueueWorker extends DumpableThread {
        public QueueWorker(String name, ReservedMarker reservedMarker) {
            this(name);
        }

        public QueueWorker(String name) {
            super(name);
        }

        @Override
        public void runBody() {
            while (isAlive() && isRunning()) {
                synchronized (TaskQueueThread.this._lock) {
                    try {
                        // Checking the size before waiting means a notify sent while the worker
                        // was busy is not lost: tasks already queued are seen on the next turn.
                        if (TaskQueueThread.this._queue._queueFront.size() == 0) {
                            TaskQueueThread.this._lock.wait();
                        }
                        TaskQueueThread.this._queue.swap();
                    } catch (InterruptedException e) {
                        // Interruption while waiting ends the worker; interrupt() is how it is
                        // stopped.
                        return;
                    }
                }
                // Runs outside _lock, so enqueue can keep filling the new front buffer meanwhile.
                TaskQueueThread.this._queue.runPending();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            TaskQueueThread.this.onUncaughtError(this, throwable);
        }
    }

    public abstract void onUncaughtError(Thread thread, Throwable throwable);

    public TaskQueueThread(String name) {
        this._thread = new QueueWorker(name, null);
    }

    public final void enqueue(Runnable runnable) {
        synchronized (this._lock) {
            this._queue.add(runnable);
            // Wakes the worker if it is waiting; with a single worker, notify is enough.
            this._lock.notify();
        }
    }

    public Object getLock() {
        return this._lock;
    }

    public Object getQueueLock() {
        return this._queue.getLock();
    }

    public boolean isCurrentThread() {
        // True only when called on the worker thread.
        return this._thread == Thread.currentThread();
    }

    /**
     * Takes the queue lock and then _lock, the same order LogThreadManager's flush methods use,
     * and runs all pending tasks on the calling thread.
     */
    public void flushQueue() {
        synchronized (this._queue.getLock()) {
            synchronized (this._lock) {
                this._queue.drainTasks();
            }
        }
    }

    public void interrupt() {
        this._thread.interrupt();
    }

    public void start() {
        this._thread.start();
    }
}
