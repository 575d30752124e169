package app.capture

/**
 * Not enough frames were queued for the photo yet.
 */
object FramesNotReady : Outcome() {
    override fun toString() = "FramesNotReady"
}
