package com.lanlazo.renbedex.core

import android.util.Size

/**
 * One image from the camera or another frame source. [imageFormat] is an
 * [android.graphics.ImageFormat] value (NV21 or JPEG) or a [ColorSpace] value for decoded pixels.
 * Closing a frame gives back what the source holds for it.
 */
interface Frame : AutoCloseable {
    val imageSize: Size
    val imageFormat: Int
    val rotationDegrees: Int
    val imageBytes: ByteArray

    /**
     * What the source knows about the frame besides its pixels; empty for frames built from bytes.
     */
    val frameInfos: Array<FrameInfo>
        get() = emptyArray()

    override fun close()

    sealed class FrameInfo {
        /**
         * When the frame was taken, on the frame source's clock (nanoseconds for camera frames).
         */
        class TimingFrameInfo(val timestamp: Long) : FrameInfo()
    }
}
