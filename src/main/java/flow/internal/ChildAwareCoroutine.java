/*
 * A ScopedCoroutine whose job-exception hook returns true for a ChildCancelledException and hands
 * every other exception to cancelWith.
 */
package flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.flow.internal.ChildCancelledException;

import coroutines.ScopedCoroutine;

@SuppressWarnings("rawtypes")
public final class ChildAwareCoroutine extends ScopedCoroutine {

	public ChildAwareCoroutine(CoroutineContext context, Continuation continuation) {
		super(context, continuation);
	}

	@Override
	public boolean handleJobException(Throwable exception) {
		// a cancelled child does not cancel this coroutine
		if (exception instanceof ChildCancelledException) {
			return true;
		}
		// The boolean answer of cancelWith is passed back unchanged.
		return cancelWith(exception);
	}
}
