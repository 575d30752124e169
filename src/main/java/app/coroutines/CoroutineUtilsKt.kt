@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import p7.A

/**
 * Runs [block] right away in the current thread under the thread context of [completion]
 * and resumes [completion] with its result unless the block suspended.
 */
fun <T> runCoroutine(block: suspend () -> T, completion: Continuation<T>) {
    // The returned continuation may wrap completion and must be the one resumed.
    val actualCompletion = probeCoroutineCreated(completion)
    val result: Any?
    try {
        val context = completion.context
        // The value returned here must be handed back in the finally block, even if block throws.
        val oldState = updateThreadContext(context, null)
        try {
            result = (block as Function1<Continuation<T>, Any?>)(actualCompletion)
        } finally {
            restoreThreadContext(context, oldState)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes completion itself later; resuming here too would resume it twice.
    if (result !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(result as T))
    }
}

/**
 * Same as [runCoroutine] for a block with a [receiver].
 */
fun <R, T> runCoroutineWithReceiver(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val result: Any?
    try {
        val context = completion.context
        val oldState = updateThreadContext(context, null)
        try {
            result = (block as Function2<R, Continuation<T>, Any?>)(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldState)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(result as T))
    }
}

/**
 * Runs [block] with this coroutine as its continuation and returns either the unboxed
 * final state or [COROUTINE_SUSPENDED]; a failed final state is rethrown.
 */
fun <T, R> A<T>.runUndispatched(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    // An exception thrown before suspending becomes the result rather than escaping.
    val result: Any? = try {
        (block as Function2<R, A<T>, Any?>)(receiver, this)
    } catch (e: Throwable) {
        k7.A(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // This state also reports COROUTINE_SUSPENDED to the caller.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is k7.A) throw state.a
    return state.unboxState()
}
