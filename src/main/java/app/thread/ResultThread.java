/*
 * Runs execute on its own thread, then reports completion by adding a stored long value to a
 * FlagSet listener and calling onFinished. setListener may be called before or after the run ends.
 * The ran flag, guarded by lock, lets setListener call finish itself when the body has already run
 * or the thread is not alive, so a late listener still receives the value.
 */
package app.thread;

import app.logging.FlagSet;

public abstract class ResultThread extends DumpableThread {
    public volatile FlagSet listener;
    public volatile long value;
    public final Object lock = new Object();
    private boolean ran;

    public ResultThread(String name) {
        super(name);
    }

    @Override
    public final void runBody() {
        try {
            execute();
        } finally {
            // Set in finally, so a listener attached after an exception still triggers finish.
            synchronized (lock) {
                ran = true;
            }
            finish();
        }
    }

    public final void finish() {
        FlagSet localListener;

        synchronized (lock) {
            localListener = this.listener;
        }

        if (localListener != null) {
            localListener.addFlags(this.value);
        }

        onFinished();
    }

    public void setListener(FlagSet listener, long value) {
        boolean ranAlready;
        synchronized (lock) {
            this.listener = listener;
            this.value = value;
            ranAlready = ran;
        }

        if (ranAlready || !isAlive()) {
            finish();
        }
    }

    public abstract void execute();

    public void onFinished() {
    }
}
