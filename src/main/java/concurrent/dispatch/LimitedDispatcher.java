/*
 * Singleton dispatcher that hands every task to SharedScheduler.INSTANCE with the BLOCKING task
 * sink, and the yield variant passes true as the last flag.
 */
package concurrent.dispatch;

import coroutines.DataProcessor;

import internal.ParallelismCheck;

import kotlin.coroutines.CoroutineContext;

public final class LimitedDispatcher extends DataProcessor {
    public static final LimitedDispatcher instance = new LimitedDispatcher();
    @Override
    public void dispatch(CoroutineContext context, Runnable runnable) {
        SharedScheduler.INSTANCE.dispatchTask(runnable, TaskConstants.BLOCKING, false);
    }

    @Override
    public void dispatchYield(CoroutineContext context, Runnable runnable) {
        SharedScheduler.INSTANCE.dispatchTask(runnable, TaskConstants.BLOCKING, true);
    }

    @Override
    public DataProcessor limitedParallelism(int parallelism) {
        ParallelismCheck.check(parallelism);
        // ParallelismCheck validates the value first. A limit at or above
        // TaskConstants.MAX_POOL_SIZE returns this same dispatcher, and smaller limits are handled
        // by the superclass.
        if (parallelism >= TaskConstants.MAX_POOL_SIZE) {
            return this;
        }
        return super.limitedParallelism(parallelism);
    }

}
