package concurrent.dispatch;

import coroutines.ContractSummary;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.scheduling.CoroutineScheduler;

/**
 * Dispatcher backed by a CoroutineScheduler built from the pool sizes, keep-alive time and name
 * given at construction.
 */
public abstract class SchedulerDispatcher extends ContractSummary {
    public final int corePoolSize;
    public final int maxPoolSize;
    public final String schedulerName;
    public final long idleWorkerKeepAliveNs;
    public CoroutineScheduler coroutineScheduler;

    public SchedulerDispatcher(int corePoolSize, int maxPoolSize, long idleWorkerKeepAliveNs, String schedulerName) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.idleWorkerKeepAliveNs = idleWorkerKeepAliveNs;
        this.schedulerName = schedulerName;
        // Must run after the fields are assigned, because createScheduler reads them.
        this.coroutineScheduler = createScheduler();
    }

    /**
     * Creates a new scheduler from the current settings.
     */
    public final CoroutineScheduler createScheduler() {
        return new CoroutineScheduler(this.corePoolSize, this.maxPoolSize, this.idleWorkerKeepAliveNs, this.schedulerName);
    }

    /**
     * Passes the task sink and flag straight to the scheduler.
     */
    public final void dispatchTask(Runnable runnable, TaskSink taskSink, boolean z) {
        this.coroutineScheduler.o(runnable, taskSink, z);
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable runnable) {
        CoroutineScheduler.q(coroutineScheduler, runnable, null, false, 6, null);
    }

    @Override
    public void dispatchYield(CoroutineContext context, Runnable runnable) {
        // Same as dispatch except the third argument is true.
        CoroutineScheduler.q(coroutineScheduler, runnable, null, true, 2, null);
    }
}
