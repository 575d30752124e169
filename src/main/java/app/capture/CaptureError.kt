package app.capture

/**
 * A frame needed for the photo was already released.
 */
object CaptureError : Outcome() {
    override fun toString() = "CaptureError"
}
