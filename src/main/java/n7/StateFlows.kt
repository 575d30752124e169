package n7

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A state value that can be set: the library's MutableStateFlow. */
typealias s_2<T> = MutableStateFlow<T>

/** A state value that can be read and watched: the library's StateFlow. */
typealias c_2<T> = StateFlow<T>

/** A read-only state value: the library's StateFlow. */
typealias A<T> = StateFlow<T>

/**
 * Collects this flow, calling action for each value (the library's Flow.collect).
 */
suspend fun <T> Flow<T>.h(action: suspend (T) -> Unit) {
    collect { action(it) }
}
