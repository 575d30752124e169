package camera.frame

import androidx.camera.core.ImageProxy

/**
 * Copies a CameraX YUV_420_888 image into one NV21 array: the luminance rows without their row
 * padding, then V and U interleaved at half resolution, whatever the strides of the source planes.
 */
object Nv21Converter {

    @JvmStatic
    fun toNv21(image: ImageProxy): ByteArray {
        val width = image.width
        val height = image.height
        val chromaWidth = width / 2
        val chromaHeight = height / 2
        val out = ByteArray(width * height + 2 * chromaWidth * chromaHeight)

        val yPlane = image.planes[0]
        val yBuffer = yPlane.buffer.duplicate()
        if (yPlane.pixelStride == 1) {
            for (row in 0 until height) {
                yBuffer.position(row * yPlane.rowStride)
                yBuffer.get(out, row * width, width)
            }
        } else {
            for (row in 0 until height) {
                for (col in 0 until width) {
                    out[row * width + col] = yBuffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
                }
            }
        }

        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        var pos = width * height
        for (row in 0 until chromaHeight) {
            for (col in 0 until chromaWidth) {
                out[pos++] = vBuffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                out[pos++] = uBuffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
        }
        return out
    }
}
