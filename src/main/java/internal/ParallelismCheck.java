package internal;

import kotlinx.coroutines.internal.LimitedDispatcherKt;

/**
 * Checks a parallelism limit as the coroutine library does: below 1 is an IllegalArgumentException.
 */
public abstract class ParallelismCheck {

    public static void check(int parallelism) {
        LimitedDispatcherKt.checkParallelism(parallelism);
    }
}
