/*
 * Holds one image plane's bytes with its row and pixel strides.
 */
package camera.frame

import java.nio.ByteBuffer

class PlaneBuffer(
    val rowStride: Int,
    val pixelStride: Int,
    val buffer: ByteBuffer,
)
