package control;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single background thread on which Control runs work that must not run on the dispatcher or
 * the UI thread, in the order it was posted.
 */
public abstract class ControlThread {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ControlThread");
        t.setDaemon(true);
        return t;
    });

    public static void post(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                utils.CommonUtils2.logErrorWithCause("ControlThread task failed: " + t, t);
            }
        });
    }
}
