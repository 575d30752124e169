/*
 * A process-wide registry of weak references to started threads, used to log each thread's name,
 * alive state and priority. register adds entries under lock and dumps when the JVM's active
 * thread count reaches dumpThreshold. Once more than 25 entries exist, it prunes threads that were
 * collected or are dead. dumpThreads copies the list under lock and formats it outside.
 */
package app.thread;

import java.lang.ref.WeakReference;
import java.util.Vector;

import app.logging.LogBridge;

/**
 * To dump threads after too many threads have been started
 */
public class ThreadDumper {
    public final static ThreadDumper instance = new ThreadDumper();
    public final Vector threads = new Vector();
    public final Object lock = new Object();
    public int dumpThreshold = 127; // count of active threads

    public static ThreadDumper getInstance() {
        return instance;
    }

    public final void dumpThreads() {
        int cnt;
        WeakReference[] old;

        synchronized (lock) {
            cnt = threads.size();

            // The snapshot lets the text be built without holding lock. register calls this method
            // while already holding lock, which works because Java monitors are reentrant.
            old = new WeakReference[cnt];

            threads.copyInto(old);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("....Threads dump(");
        sb.append(Thread.activeCount());
        sb.append(")....:\n");
        for (int i = 0; i < cnt; i++) {
            // The weak reference returns null once the thread is garbage-collected, and such
            // entries are skipped.
            Thread t = (Thread) old[i].get();
            if (null != t) {
                appendThreadInfo(t, sb);
            }
        }
        LogBridge.log(sb.toString());
    }

    public final void appendThreadInfo(Thread t, StringBuilder sb) {
        sb.append(t.getName());
        sb.append(" ");
        sb.append(t.isAlive() ? "alive" : "dead");
        sb.append(" ");
        sb.append(t.getPriority());
        sb.append("\n");

    }

    public void register(Thread t) {
        synchronized (lock) {
            threads.addElement(new WeakReference(t));
            if (Thread.activeCount() >= dumpThreshold) {
                dumpThreads();
            }
            // clean up
            if (threads.size() > 25) {
                for (int i = 0; i < threads.size(); i++) {
                    Thread t1 = (Thread) ((WeakReference) threads.elementAt(i)).get();
                    // The thread being registered is kept even though it is not alive yet, because
                    // DumpableThread registers before calling super.start.
                    if (null == t1 || (t1 != t && !t1.isAlive())) {
                        threads.removeElementAt(i);
                        // Steps back one index because removeElementAt shifts later entries left,
                        // so the element now at i would otherwise be skipped.
                        i--;
                    }
                }
            }
        }

    }

    /**
     * Takes a byte, so thresholds range from -128 to 127; the default of 127 is the largest value
     * this setter can set.
     */
    public void setDumpThreshold(final byte threads) {
        this.dumpThreshold = threads;
    }

}
