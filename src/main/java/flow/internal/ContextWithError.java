/*
 * Pairs a Throwable with a CoroutineContext and forwards every context operation to the wrapped
 * context, so only code holding this wrapper can reach the error.
 */
package flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ContextWithError implements CoroutineContext {
	public final Throwable error;
	public final CoroutineContext context;

	public ContextWithError(Throwable error, CoroutineContext context) {
		this.error = error;
		this.context = context;
	}

	@Override
	public CoroutineContext plus(CoroutineContext coroutineContext) {
		// plus and minusKey return the wrapped context's plain results, so the error is not
		// carried into the derived context.
		return context.plus(coroutineContext);
	}

	@Override
	public CoroutineContext minusKey(Key key) {
		return context.minusKey(key);
	}

	@Override
	public <R> R fold(R r, Function2<? super R, ? super Element, ? extends R> function2) {
		return context.fold(r, function2);
	}

	@Override
	public Element get(Key key) {
		return context.get(key);
	}
}
