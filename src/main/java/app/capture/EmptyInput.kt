package app.capture

/**
 * The frame has no pixels.
 */
object EmptyInput : Outcome() {
    override fun toString() = "EmptyInput"
}
