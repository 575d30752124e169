package app.capture

/**
 * The latest camera frames of a capture, oldest first, at most [capacity] of them; a frame pushed
 * out is closed. Each frame's pair is the frame queued just before it.
 */
internal class FrameQueue(private val capacity: Int) {

    private val queue = ArrayDeque<Frame2>()

    fun add(frame: Frame2) {
        queue.addLast(frame)
        while (queue.size > capacity) {
            queue.removeFirst().close()
        }
    }

    fun frames(): List<Frame2> = queue.toList()

    fun count(): Int = queue.size

    /** The pair of the latest frame. */
    fun latestPair(): Frame2? = if (queue.size >= 2) queue[queue.size - 2] else null

    /** The pair of the frame with [key]. */
    fun pairOf(key: Long): Frame2? {
        val index = queue.indexOfFirst { it.key() == key }
        return if (index > 0) queue[index - 1] else null
    }

    /** Closes and drops every frame. */
    fun clear() {
        queue.forEach { it.close() }
        queue.clear()
    }
}
