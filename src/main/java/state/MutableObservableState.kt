package state

/**
 * A value that can be set, read and watched.
 */
interface MutableObservableState<T> : MutableState<T>
