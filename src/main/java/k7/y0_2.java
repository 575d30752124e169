package k7;

import kotlinx.coroutines.JobSupportKt;

/**
 * The job states of the coroutine library's JobSupport that callers check.
 */
public abstract class y0_2 {
    /** The state while a completing job waits for its children. */
    public static final Object b = JobSupportKt.COMPLETING_WAITING_CHILDREN;

    /** The value of a final state, unwrapped from the incomplete-state box if it has one. */
    public static Object h(Object state) {
        return JobSupportKt.unboxState(state);
    }
}
