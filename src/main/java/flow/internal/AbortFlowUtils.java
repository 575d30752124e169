package flow.internal;

import flow.FlowCollector;

import kotlinx.coroutines.flow.internal.AbortFlowException;

@SuppressWarnings("rawtypes")
public abstract class AbortFlowUtils {

	/**
	 * Rethrows unless the exception's field a is this collector.
	 */
	public static final void checkAbortOwner(AbortFlowException throwable, FlowCollector flowCollector) {
		if (throwable.a != flowCollector) {
			throw throwable;
		}
	}
}
