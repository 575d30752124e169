package com.lanlazo.renbedex.core.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import com.lanlazo.renbedex.core.ColorSpace
import com.lanlazo.renbedex.core.Frame
import java.nio.ByteBuffer

/**
 * Decodes JPEG images into RGBA frames. The vendor's native converter is not part of this program;
 * this does the same with the platform's JPEG decoder.
 */
class ImageConverterNativeWrapper {

    /** The platform decoder is always there, so the converter can always be used. */
    fun isAvailable(): Boolean = true

    /**
     * @param flip mirror the image left to right, as for a front camera
     * @return the RGBA pixels of [jpg], or null when it is not a readable JPEG
     */
    fun decodeJpeg(jpg: ByteArray, flip: Boolean): Frame? {
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val bitmap = BitmapFactory.decodeByteArray(jpg, 0, jpg.size, options) ?: return null
        val width = bitmap.width
        val height = bitmap.height
        // ARGB_8888 keeps its pixels as R, G, B, A bytes.
        val rgba = ByteBuffer.allocate(width * height * 4)
        bitmap.copyPixelsToBuffer(rgba)
        bitmap.recycle()
        val bytes = rgba.array()
        if (flip) {
            for (y in 0 until height) {
                val row = y * width * 4
                for (x in 0 until width / 2) {
                    val left = row + x * 4
                    val right = row + (width - 1 - x) * 4
                    for (c in 0 until 4) {
                        val b = bytes[left + c]
                        bytes[left + c] = bytes[right + c]
                        bytes[right + c] = b
                    }
                }
            }
        }
        return FrameWrapper(Size(width, height), ColorSpace.RGBA.value, 0, bytes)
    }
}
