package state

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi

/**
 * A value that can be read and watched.
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
interface StateFlow<T> : StateFlow2<T>
