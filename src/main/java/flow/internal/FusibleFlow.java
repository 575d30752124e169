/*
 * A StateFlow2 that can be fused with a context, capacity and overflow policy; FuseDefaults
 * substitutes defaults for arguments flagged in a mask.
 */
package flow.internal;

import state.StateFlow2;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.channels.BufferOverflow;

public interface FusibleFlow extends StateFlow2 {

	StateFlow2 fuse(CoroutineContext context, int capacity, BufferOverflow overflow);

	// applies the default arguments of fuse selected by the mask bits
	abstract class FuseDefaults {

		public static StateFlow2 fuse(FusibleFlow flow, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow, int mask, Object marker) {
			// Any non-null marker is refused.
			if (marker != null) {
				throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
			}
			// Bit 1 replaces the context, bit 2 the capacity, bit 4 the overflow policy; mask 5,
			// for example, keeps only the caller's capacity.
			if ((mask & 1) != 0) {
				context = (CoroutineContext) EmptyCoroutineContext.INSTANCE;
			}
			if ((mask & 2) != 0) {
				capacity = -3;
			}
			if ((mask & 4) != 0) {
				onBufferOverflow = BufferOverflow.SUSPEND;
			}
			return flow.fuse(context, capacity, onBufferOverflow);
		}
	}
}
