/*
 * Lets a collector catch only its own AbortFlowException; an abort owned by any other collector
 * keeps propagating.
 */
package flow.internal;

import kotlinx.coroutines.flow.FlowCollector;

import kotlinx.coroutines.flow.internal.AbortFlowException;

@SuppressWarnings("rawtypes")
public abstract class AbortFlowUtils {

	/**
	 * Rethrows unless the exception's owner is this collector.
	 */
	public static final void checkAbortOwner(AbortFlowException throwable, FlowCollector flowCollector) {
		// Owner match is by reference, not by equals.
		if (throwable.owner != flowCollector) {
			throw throwable;
		}
	}
}
