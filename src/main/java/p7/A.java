package p7;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.ScopeCoroutine;

/**
 * A coroutine that runs a scope block for the caller's continuation (the coroutine library's
 * ScopeCoroutine).
 */
public class A<T> extends ScopeCoroutine<T> {

    public A(CoroutineContext context, Continuation<? super T> uCont) {
        super(context, uCont);
    }
}
