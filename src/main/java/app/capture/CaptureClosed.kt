package app.capture

/**
 * The photo came after the capture session was closed.
 */
object CaptureClosed : Outcome() {
    override fun toString() = "CaptureClosed"
}
