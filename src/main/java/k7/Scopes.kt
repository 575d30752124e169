package k7

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The scope coroutines run in: the library's CoroutineScope. */
typealias I = CoroutineScope

/**
 * Starts the block in a new coroutine of this scope (the library's launch).
 */
fun CoroutineScope.d(block: suspend CoroutineScope.() -> Unit): Job = launch(block = block)
