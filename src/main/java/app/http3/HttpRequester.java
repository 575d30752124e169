/*
 * Owns one shared executor and the per-key bookkeeping behind HttpRequestTask runs. enqueue groups
 * callbacks by task key and starts a task only for the first callback of a key; the task then
 * calls incrementAttempts, notifySuccess or notifyError, and onTaskFinished. The notify methods
 * remove the key's callback list under a lock on callbacks and reset its attempt count, so an
 * enqueue that comes after the result starts a new execution.
 */
package app.http3;

import app.thread.DumpableThread;
import utils.CommonUtils2;
import utils.StringCallback;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class HttpRequester {
    public static final HttpRequester INSTANCE = new HttpRequester();

    public static HttpRequester getInstance() {
        return INSTANCE;
    }

    /**
     * Three worker threads; a task that redirects or retries keeps its thread busy, sleeps
     * included.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3, HttpRequester::newThread);
    public final Map attemptCounts = new ConcurrentHashMap();
    public final Map callbacks = new ConcurrentHashMap();
    public final Set activeTasks = new CopyOnWriteArraySet();

    public static Thread newThread(Runnable runnable) {
        DumpableThread thread = new DumpableThread(runnable, "HTTP Requester");
        // Priority 1 is Thread.MIN_PRIORITY.
        thread.setPriority(1);
        return thread;
    }

    /**
     * The argument is the key passed by computeIfAbsent and is unused; the copy-on-write list lets
     * callbacks be added while another thread iterates.
     */
    public static List newCallbackList(String str) {
        return new CopyOnWriteArrayList();
    }

    /**
     * Tasks already running go on; their results then find no callbacks and are only logged.
     */
    public void reset() {
        this.attemptCounts.clear();
        this.activeTasks.clear();
        synchronized (this.callbacks) {
            this.callbacks.clear();
        }
    }

    public int incrementAttempts(HttpRequestTask task) {
        // A missing entry counts as 0, so the first 401 for a key returns 1.
        int attemptCount = CommonUtils2.valueOrDefaultInt((Integer) this.attemptCounts.get(task.getKey()), 0) + 1;
        this.attemptCounts.put(task.getKey(), attemptCount);
        return attemptCount;
    }

    /**
     * The list is removed under the lock, so only one result reaches a given list; a second notify
     * for the key finds nothing and only logs.
     */
    public void notifyError(HttpRequestTask task, String error) {
        String key = task.getKey();
        this.attemptCounts.put(key, 0);
        List callbacks;
        synchronized (this.callbacks) {
            callbacks = (List) this.callbacks.remove(key);
        }
        if (callbacks != null) {
            Iterator it = callbacks.iterator();
            while (it.hasNext()) {
                ((StringCallback) it.next()).onError2(error);
            }
            return;
        }
        task.logger.warn(".notifyError no callbacks for task with key = " + key);
    }

    public void notifySuccess(HttpRequestTask task, byte[] response) {
        String key = task.getKey();
        this.attemptCounts.put(key, 0);
        List callbacks;
        synchronized (this.callbacks) {
            callbacks = (List) this.callbacks.remove(key);
        }
        if (callbacks != null) {
            synchronized (callbacks) {
                Iterator it = callbacks.iterator();
                while (it.hasNext()) {
                    ((StringCallback) it.next()).onSuccess(response);
                }
            }
            return;
        }
        task.logger.warn(".notifySuccess no callbacks for task with key = " + key);
    }

    public void onTaskFinished(HttpRequestTask task) {
        this.activeTasks.remove(task);
    }

    public void execute(HttpRequestTask task) {
        // Added before submission, so the task is listed as active even while it waits for a free
        // thread.
        this.activeTasks.add(task);
        this.executor.execute(task);
    }

    // Only the first callback registered for a key starts the task; later ones wait for its result.
    public void enqueue(HttpRequestTask task, StringCallback callback) {
        String key = task.getKey();
        boolean firstEntry;
        synchronized (this.callbacks) {
            // The lock makes the check for an empty list and the add a single step, so two callers
            // for one key cannot both see the list empty.
            List callbacks = (List) this.callbacks.computeIfAbsent(key, (Function<String, List>) HttpRequester::newCallbackList);
            firstEntry = callbacks.isEmpty();
            callbacks.add(callback);
        }
        if (firstEntry) {
            execute(task);
        }
    }
}
