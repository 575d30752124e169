/*
 * A shared Continuation with the empty coroutine context that discards whatever result it is
 * resumed with.
 */
package flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

@SuppressWarnings("rawtypes")
public final class EmptyContinuation implements Continuation {
	public static final EmptyContinuation INSTANCE = new EmptyContinuation();

	public static final CoroutineContext EMPTY_CONTEXT = EmptyCoroutineContext.INSTANCE;

	@Override
	public CoroutineContext getContext() {
		return EMPTY_CONTEXT;
	}

	@Override
	public void resumeWith(Object result) {
		// Failures are dropped as well, so an exception delivered here is never rethrown.
		return;
	}
}
