package coroutines;

import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * Base of the dispatchers that run blocks on the main thread: the coroutine library's
 * MainCoroutineDispatcher.
 */
public abstract class ScopeBase extends MainCoroutineDispatcher {
}
