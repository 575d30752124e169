package app.core

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.cancel
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * Runs coroutine blocks on the looper of [handler]. The [immediate] form runs a block in place
 * when the caller is already on that looper.
 */
class HandlerDispatcher(
    private val handler: Handler,
    private val invokeImmediately: Boolean = false
) : ScopedBase() {

    override val immediate: MainCoroutineDispatcher =
        if (invokeImmediately) this else HandlerDispatcher(handler, true)

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // A looper that has quit refuses the block: the coroutine is cancelled and the block runs
        // elsewhere so that its cancellation is processed.
        if (!handler.post(block)) {
            context.cancel(CancellationException("The handler of $this was closed"))
            Dispatchers.IO.dispatch(context, block)
        }
    }

    override fun toString(): String = handler.toString() + if (invokeImmediately) ".immediate" else ""
}
