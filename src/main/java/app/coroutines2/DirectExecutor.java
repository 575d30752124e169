package app.coroutines2;

import java.util.concurrent.Executor;

// Executor that runs commands in caller thread
public final class DirectExecutor implements Executor {
    public final static DirectExecutor INSTANCE = new DirectExecutor();

    @Override
    public void execute(Runnable task) {
        // Runs synchronously, so any exception from the task reaches the caller.
        task.run();
    }
}
