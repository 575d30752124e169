/*
 * Suspending adapters that let coroutines wait on a Play services Task. await delegates to
 * awaitCancellable with no token source. awaitCancellable answers at once for a task that has
 * already finished. Otherwise it suspends until a completion listener resumes, cancels or fails
 * the coroutine.
 */
package app.coroutines2

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun <T> Task<T>.await(): T? {
    return awaitCancellable(null)
}

suspend fun <T> Task<T>.awaitCancellable(cancellationTokenSource: CancellationTokenSource?): T {
    // fast path
    if (isComplete) {
        // A finished task is checked in this order: exception, then cancellation, then result. A
        // failed task therefore always throws and never returns a result.
        val e = exception
        if (e != null) {
            throw e
        } else if (isCanceled) {
            throw CancellationException("Task $this was cancelled normally.")
        } else {
            return result
        }
    }

    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener(
            DirectExecutor.INSTANCE,
            OnCompleteListener listener@{ task ->
                val exception = task.exception
                // Success means no exception and not cancelled. A task that was cancelled without
                // an exception cancels the coroutine, so the caller sees a CancellationException
                // rather than a null result.
                if (exception == null && !task.isCanceled) {
                    cont.resume(task.result)
                    return@listener
                }

                if (exception == null) {
                    cont.cancel()
                } else {
                    cont.resumeWithException(exception)
                }
            })
        // Cancelling the coroutine also cancels the given token source
        cancellationTokenSource?.let { cancellationTokenSource ->
            cont.invokeOnCancellation { cancellationTokenSource.cancel() }
        }
    }
}
