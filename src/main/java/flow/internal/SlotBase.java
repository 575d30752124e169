/*
 * Slots are taken with tryAllocate and released with freeLocked, which returns continuations.
 */
package flow.internal;

import kotlin.coroutines.Continuation;

public abstract class SlotBase {

	public abstract boolean tryAllocate(Object obj);

	public abstract Continuation[] freeLocked(Object obj);
}
