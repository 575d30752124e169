package app.capture

import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Size
import net.talriria.face.iad.capture.ImageFormat
import net.talriria.face.iad.capture.internal.b0_2
import java.io.ByteArrayOutputStream

/**
 * An image that goes into a capture request, with its size, the frame's information and when it
 * was made. [prepare] turns NV21 pixels into JPEG, the form every image of the request takes, and
 * throws [b0_2] when that fails.
 */
internal class EncoderImage(
    private var format: ImageFormat,
    private var bytes: ByteArray,
    val size: Size,
    val imageInfo: ImageInfo2,
    val timestamp: Long,
) {
    fun prepare() {
        if (format == ImageFormat.NV21) {
            val jpeg = ByteArrayOutputStream()
            val compressed = YuvImage(bytes, android.graphics.ImageFormat.NV21, size.width, size.height, null)
                .compressToJpeg(Rect(0, 0, size.width, size.height), JPEG_QUALITY, jpeg)
            if (!compressed) throw b0_2()
            bytes = jpeg.toByteArray()
            format = ImageFormat.JPEG
        }
    }

    fun jpeg(): ByteArray {
        prepare()
        return bytes
    }

    private companion object {
        const val JPEG_QUALITY = 95
    }
}
