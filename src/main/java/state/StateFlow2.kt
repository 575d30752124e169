package state

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi

/**
 * A value that can be read and watched: a coroutines state flow.
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
interface StateFlow2<T> : kotlinx.coroutines.flow.StateFlow<T>
