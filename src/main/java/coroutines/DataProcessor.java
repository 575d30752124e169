package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Base of the coroutine dispatchers (the coroutine library's CoroutineDispatcher) whose limited
 * views are dispatchers of this kind too.
 */
public abstract class DataProcessor extends CoroutineDispatcher {

    /**
     * A view of this dispatcher that runs at most parallelism blocks at once, made by the
     * library's limitedParallelism.
     */
    public DataProcessor limitedParallelism(int parallelism) {
        final CoroutineDispatcher limited = limitedParallelism(parallelism, null);
        return new DataProcessor() {
            @Override
            public void dispatch(CoroutineContext context, Runnable block) {
                limited.dispatch(context, block);
            }

            @Override
            public boolean isDispatchNeeded(CoroutineContext context) {
                return limited.isDispatchNeeded(context);
            }

            @Override
            public String toString() {
                return limited.toString();
            }
        };
    }
}
