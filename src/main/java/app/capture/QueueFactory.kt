package app.capture

/**
 * Makes the frame queue of a capture session, holding the last [CAPACITY] frames.
 */
internal class QueueFactory : () -> FrameQueue {

    override fun invoke(): FrameQueue = FrameQueue(CAPACITY)

    companion object {
        private const val CAPACITY = 10

        @JvmField
        val INSTANCE = QueueFactory()
    }
}
