package app.capture

/**
 * An image of the capture could not be processed.
 */
object ProcessingError : Outcome() {
    override fun toString() = "ProcessingError"
}
