package observable

/** A state value that can be read and watched: the library's StateFlow. */
typealias State<T> = kotlinx.coroutines.flow.StateFlow<T>
