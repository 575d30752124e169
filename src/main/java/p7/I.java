package p7;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.ThreadContextKt;

/**
 * Sets the thread-local state that the context's elements carry while a coroutine runs on the
 * current thread, and puts the old state back afterwards (the coroutine library's ThreadContext).
 */
public abstract class I {

    /** Installs the context's thread state; the result goes to a(context, oldState) later. */
    public static Object c(CoroutineContext context, Object countOrElement) {
        return ThreadContextKt.updateThreadContext(context, countOrElement);
    }

    /** Restores the thread state that c returned. */
    public static void a(CoroutineContext context, Object oldState) {
        ThreadContextKt.restoreThreadContext(context, oldState);
    }
}
