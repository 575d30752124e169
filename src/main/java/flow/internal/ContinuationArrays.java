/*
 * One shared zero-length Continuation array; having no elements, it can be reused freely.
 */
package flow.internal;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"rawtypes"})
public abstract class ContinuationArrays {

	public static final Continuation[] EMPTY = new Continuation[0];
}
