/*
 * Turns each emitted flow value into a send on the target channel.
 */
package flow.internal;

import channels.SendingChannel;
import kotlinx.coroutines.flow.FlowCollector;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class DelegatingCollector implements FlowCollector {
	public final SendingChannel target;

	public DelegatingCollector(SendingChannel target) {
		this.target = target;
	}

	@Override
	public Object emit(Object value, Continuation continuation) {
		Object result = target.send(value, continuation);
		// The suspension marker must pass up so the caller suspends too; any other result of send
		// is replaced by Unit.
		if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
			return result;
		}
		return Unit.INSTANCE;
	}
}
