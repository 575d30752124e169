/*
 * A thread that registers itself with the ThreadDumper singleton when started and keeps a volatile
 * running flag. run is final and calls runBody, which by default runs the Runnable given to the
 * constructor. Any Throwable escaping runBody is logged and handed to onError, so it never reaches
 * the thread's uncaught-exception path.
 */
package app.thread;

import app.logging.LogBridge;

/**
 * Allows to dump threads in ThreadDumper.
 */
public class DumpableThread extends Thread {
    public volatile boolean running;
    public Runnable target;

    public DumpableThread(Runnable target, String name) {
        super(target, name);

        this.target = target;
    }

    public DumpableThread(String name) {
        super(name);
    }

    @Override
    public void interrupt() {
        // Cleared before the interrupt so isRunning reports false as soon as interrupt is
        // requested.
        running = false;
        super.interrupt();
    }

    @Override
    public final void run() {
        try {
            runBody();
        } catch (final Throwable t) {
            LogBridge.error("Uncaught error: " + LogBridge.describe(t), t);
            onError(t);
        }
    }

    public void runBody() {
        if (target != null) {
            target.run();
        }
    }

    public void onError(final Throwable t) {
    }

    @Override
    public void start() {
        // Registration and setting running happen before super.start, so the thread is listed and
        // flagged before its body can execute.
        ThreadDumper.getInstance().register(this);
        running = true;
        super.start();
    }

    @Override
    public String toString() {
        return "ThreadDumpable[name=" + getName() + ", target=" +
                target + "]";
    }

    public boolean isRunning() {
        return running;
    }
}
