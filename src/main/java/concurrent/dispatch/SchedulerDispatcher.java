/*
 * Owns one CoroutineScheduler built in the constructor from the core size, max size, keep-alive
 * time and name fields. dispatchTask sets the scheduler's second flag to true only when the sink's
 * task mode is 1 and passes its own boolean as the third. Plain dispatch and dispatchYield always
 * pass false as the second flag and differ only in the third.
 */
package concurrent.dispatch;

import coroutines.ContractSummary;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.scheduling.CoroutineScheduler;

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
        // The four fields must be assigned before this call, because createScheduler reads them to
        // build the scheduler.
        this.coroutineScheduler = createScheduler();
    }

    public final CoroutineScheduler createScheduler() {
        return new CoroutineScheduler(this.corePoolSize, this.maxPoolSize, this.idleWorkerKeepAliveNs, this.schedulerName);
    }

    public final void dispatchTask(Runnable runnable, TaskSink taskSink, boolean z) {
        // Only task mode 1 maps to true for the second argument; any other mode sends false.
        this.coroutineScheduler.dispatch(runnable, taskSink.getTaskMode() == 1, z);
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable runnable) {
        coroutineScheduler.dispatch(runnable, false, false);
    }

    @Override
    public void dispatchYield(CoroutineContext context, Runnable runnable) {
        coroutineScheduler.dispatch(runnable, false, true);
    }
}
