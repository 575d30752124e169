package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.ScopeCoroutine;

/**
 * A coroutine that runs a scope block for its caller's continuation (the coroutine library's
 * ScopeCoroutine). A child's cancellation goes to handleJobException, which tells whether it was
 * dealt with.
 */
public class ScopedCoroutine<T> extends ScopeCoroutine<T> {

    public ScopedCoroutine(CoroutineContext context, Continuation<? super T> uCont) {
        super(context, uCont);
    }

    @Override
    public boolean childCancelled(Throwable cause) {
        return handleJobException(cause);
    }

    /**
     * Cancels this coroutine with the cause; true when the cause was taken.
     */
    public boolean cancelWith(Throwable cause) {
        return cancelImpl$kotlinx_coroutines_core(cause);
    }
}
