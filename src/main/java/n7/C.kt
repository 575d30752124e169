package n7

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Makes state values (the library's MutableStateFlow).
 */
object C {
    fun <T> a(value: T): MutableStateFlow<T> = MutableStateFlow(value)
}
