package app.capture

/**
 * The capture failed for another reason.
 */
object UnknownError : Outcome() {
    override fun toString() = "UnknownError"
}
