package camera.frame

import net.talriria.face.iad.capture.ImageFormat

/**
 * Image frame made of plane buffers in the given [format].
 */
class ImageFrame(
    val planes: List<PlaneBuffer>,
    val format: ImageFormat,
    val width: Int,
    val height: Int,
    val timestampNs: Long,
    val rotationDegrees: Int,
) : AutoCloseable {
    /**
     * Holds no resources of its own, so closing a frame does not release the plane buffers.
     */
    override fun close() { /* nothing to release */ }
}
