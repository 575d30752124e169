package app.capture

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A camera frame queued for a capture: its NV21 pixels kept under a handle, its size and what is
 * known of it. A duplicate holds its own copy of the pixels; while a duplicate is open, the frame
 * it was made from counts as busy.
 */
internal class Frame2(
    val data: NativeByteArray,
    val width: Int,
    val height: Int,
    val imageInfo: ImageInfo2,
    private val original: Frame2? = null,
) : AutoCloseable {

    private val openDuplicates = AtomicInteger()
    private val closed = AtomicBoolean()

    /** The frame's key in the queue: when it was taken. */
    fun key(): Long = imageInfo.timing.timestamp()

    fun isBusy(): Boolean = openDuplicates.get() > 0

    /** A copy with its own pixels, or null when this frame is closed. */
    fun duplicate(): Frame2? {
        val copy = data.copy() ?: return null
        openDuplicates.incrementAndGet()
        return Frame2(copy, width, height, imageInfo, this)
    }

    /** The NV21 pixels, or null when the frame is closed. */
    fun nv21(): ByteArray? = data.toByteArray()

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            data.close()
            original?.openDuplicates?.decrementAndGet()
        }
    }
}
