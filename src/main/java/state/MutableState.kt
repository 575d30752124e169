package state

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A value that can be set, read and watched: a coroutines mutable state flow, seen through any of
 * the read-only state types.
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
interface MutableState<T> : MutableStateFlow<T>, StateFlow<T>, ObservableState<T>, ReadOnlyState<T>, ReadableState<T>, ValueState<T>
