/*
 * Builds one main-thread dispatcher from an asynchronous Handler on the main Looper, obtained
 * reflectively through Handler.createAsync.
 */
package app.core

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainDispatcherHolder {
    @Volatile
    private var choreographer: Choreographer? = null

    val mainDispatcher: ScopedBase? = try {
        HandlerDispatcher(createHandler(Looper.getMainLooper(), true))
    } catch (t: Throwable) {
        // Any failure, including the reflective lookup, leaves the dispatcher null, so callers
        // must handle null.
        null
    }

    // Async handlers are obtained through Handler.createAsync via reflection
    fun createHandler(looper: Looper, async: Boolean): Handler =
        if (async) {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
        } else {
            Handler(looper)
        }
}
