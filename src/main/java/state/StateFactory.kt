/*
 * Wraps a new coroutines MutableStateFlow in a private class that delegates every flow member to
 * it, so one object serves as the app's state types and as a mutable state flow.
 */
package state

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Makes state values backed by a coroutines MutableStateFlow.
 */
object StateFactory {

    @JvmStatic
    fun <T> create(initial: T): MutableObservableState<T> = FlowState(MutableStateFlow(initial))

    /**
     * This factory and the two below only call create, so all four give the same kind of object.
     */
    @JvmStatic
    fun <T> createState(initial: T): MutableObservableState<T> = create(initial)

    @JvmStatic
    fun <T> stateOf(initial: T): MutableObservableState<T> = create(initial)

    @JvmStatic
    fun <T> mutableStateOf(initial: T): MutableObservableState<T> = create(initial)

    @OptIn(ExperimentalForInheritanceCoroutinesApi::class)
    private class FlowState<T>(flow: MutableStateFlow<T>) : MutableObservableState<T>, MutableStateFlow<T> by flow
}
