/*
 * A shared FlowCollector whose emit ignores each value and returns Unit at once, so collecting
 * into it never suspends.
 */
package flow.internal;

import kotlinx.coroutines.flow.FlowCollector;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings("rawtypes")
public final class NoOpCollector implements FlowCollector {
	public static final NoOpCollector INSTANCE = new NoOpCollector();

	@Override
	public Object emit(Object value, Continuation continuation) {
		return Unit.INSTANCE;
	}
}
