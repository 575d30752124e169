package atws.shared.app;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs short background jobs (preloading images and the like) on a small pool, apart from the
 * platform worker so that they never hold it up.
 */
public class BackgroundExecutor implements Executor {
    private static final BackgroundExecutor s_instance = new BackgroundExecutor();

    private final ExecutorService m_pool = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "BackgroundExecutor");
                thread.setDaemon(true);
                return thread;
            });

    {
        ((ThreadPoolExecutor) m_pool).allowCoreThreadTimeOut(true);
    }

    public static BackgroundExecutor getInstance() {
        return s_instance;
    }

    @Override
    public void execute(Runnable command) {
        m_pool.execute(command);
    }
}
