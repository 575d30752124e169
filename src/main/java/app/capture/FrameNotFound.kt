package app.capture

/**
 * No queued frame has the photo's timestamp.
 */
object FrameNotFound : Outcome() {
    override fun toString() = "FrameNotFound"
}
