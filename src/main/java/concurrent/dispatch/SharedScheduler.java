package concurrent.dispatch;

import java.util.concurrent.Executor;

/**
 * The one shared scheduler that LimitedDispatcher hands its blocking work to, sized by
 * TaskConstants. It lives as long as the process and can't be closed.
 */
public final class SharedScheduler extends SchedulerDispatcher {
    public static final SharedScheduler INSTANCE = new SharedScheduler();

    private SharedScheduler() {
        super(TaskConstants.CORE_POOL_SIZE, TaskConstants.MAX_POOL_SIZE, TaskConstants.IDLE_WORKER_KEEP_ALIVE_NS, "DefaultDispatcher");
    }

    @Override
    public Executor getExecutor() {
        return coroutineScheduler;
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("The shared scheduler cannot be closed");
    }

    @Override
    public String toString() {
        return "SharedScheduler";
    }
}
