package app.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Size
import net.talriria.face.iad.capture.ImageFormat
import net.talriria.face.iad.capture.internal.b0_2
import net.talriria.face.iad.capture.internal.w
import java.io.ByteArrayOutputStream

/**
 * Turns queued camera frames into the images of a capture request.
 */
internal class FrameConverter {

    /** The whole frame. */
    fun fullFrame(frame: Frame2): EncoderImage =
        EncoderImage(ImageFormat.NV21, frame.nv21() ?: throw w(), Size(frame.width, frame.height), frame.imageInfo, System.currentTimeMillis())

    /**
     * The middle of the frame, where the face is framed: the largest centred part with the
     * proportions of [size] once turned upright, scaled to [size].
     */
    fun faceCrop(frame: Frame2, imageInfo: ImageInfo2, size: Size): EncoderImage {
        val quarterTurn = imageInfo.rotationDegrees % 180 != 0
        // In the frame's own orientation the wanted proportions are turned too.
        val aspect = if (quarterTurn) size.height.toFloat() / size.width else size.width.toFloat() / size.height
        var cropWidth = frame.width
        var cropHeight = (cropWidth / aspect).toInt()
        if (cropHeight > frame.height) {
            cropHeight = frame.height
            cropWidth = (cropHeight * aspect).toInt()
        }
        val left = (frame.width - cropWidth) / 2
        val top = (frame.height - cropHeight) / 2
        val jpeg = crop(frame, Rect(left, top, left + cropWidth, top + cropHeight))
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: throw b0_2()
        val matrix = Matrix().apply { postRotate(imageInfo.rotationDegrees.toFloat()) }
        val upright = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        val scaled = Bitmap.createScaledBitmap(upright, size.width, size.height, true)
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        listOf(decoded, upright, scaled).distinct().forEach { it.recycle() }
        return EncoderImage(ImageFormat.JPEG, out.toByteArray(), size, imageInfo, System.currentTimeMillis())
    }

    /** The part [rect] of the frame as a JPEG. */
    fun crop(frame: Frame2, rect: Rect): ByteArray {
        val nv21 = frame.nv21() ?: throw w()
        // NV21 shares each colour sample among 2x2 pixels, so the part starts on even pixels.
        val even = Rect(rect.left and 1.inv(), rect.top and 1.inv(), rect.right, rect.bottom)
        val out = ByteArrayOutputStream()
        if (!YuvImage(nv21, android.graphics.ImageFormat.NV21, frame.width, frame.height, null).compressToJpeg(even, JPEG_QUALITY, out)) {
            throw b0_2()
        }
        return out.toByteArray()
    }

    private companion object {
        const val JPEG_QUALITY = 95
    }
}
