package app.capture

/**
 * The capture session is closed.
 */
object SessionClosed : Outcome() {
    override fun toString() = "SessionClosed"
}
