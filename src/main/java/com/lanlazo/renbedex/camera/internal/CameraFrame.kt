package com.lanlazo.renbedex.camera.internal

import android.util.Size
import androidx.camera.core.ImageProxy
import com.lanlazo.renbedex.core.Frame

/**
 * A frame of a frame source with its pixels copied out. It holds on to the camera image it came
 * from, if any, until it is closed, so the camera waits with the next frame meanwhile.
 */
class CameraFrame(
    private val size: Size,
    private val format: Int,
    override val rotationDegrees: Int,
    private val bytes: ByteArray,
    private val frameInfo: Array<Frame.FrameInfo>,
    private val imageProxy: ImageProxy?,
) : Frame {
    override val imageSize: Size get() = size
    override val imageFormat: Int get() = format
    override val imageBytes: ByteArray get() = bytes
    override val frameInfos: Array<Frame.FrameInfo> get() = frameInfo

    override fun close() {
        imageProxy?.close()
    }
}
