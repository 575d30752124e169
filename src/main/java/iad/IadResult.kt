package iad

/**
 * The outcome of a step of the liveness record: a value or an error.
 */
sealed class IadResult<out V, out E> {
    class Success<out V>(val value: V) : IadResult<V, Nothing>()

    class Error<out E>(val error: E) : IadResult<Nothing, E>()
}
