package n7

import kotlinx.coroutines.flow.Flow

/**
 * Collects a flow (the library's Flow.collect), calling action for each value.
 */
object e_2 {
    suspend fun <T> h(flow: Flow<T>, action: suspend (T) -> Unit) {
        flow.collect { action(it) }
    }
}
