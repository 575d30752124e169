package com.lanlazo.renbedex.camera.internal

import android.graphics.ImageFormat
import android.util.Log
import android.util.Size
import androidx.camera.core.ImageProxy
import com.lanlazo.renbedex.core.Frame
import java.nio.ByteBuffer

/**
 * Native library interface for applying transforms and formatting processing to `Frame`s
 */
internal class CameraUtilNativeWrapper {

    /**
     * Loads the RenbeDex Camera Util library
     */
    fun loadNativeLibrary(): Boolean = try {
        // Returns false instead of propagating UnsatisfiedLinkError. Callers must check the
        // result, because calling either external `process` without the library loaded throws that
        // error at call time.
        System.loadLibrary("renbedexCameraUtil")
        true
    } catch (e: UnsatisfiedLinkError) {
        Log.e("CameraUtilLib", "Unable to load library", e)
        false
    }

    /**
     * Converts a CameraX ImageProxy into a CameraFrame
     */
    fun toCameraFrame(imageProxy: ImageProxy): CameraFrame =
        when (imageProxy.format) {
            // YUV_420_888 guarantees the U and V planes share one row stride and one pixel stride,
            // so plane 1's values stand for both chroma planes. A pixel stride of 2 means U and V
            // bytes are interleaved.
            ImageFormat.YUV_420_888 -> {
                process(
                    yBuffer = imageProxy.planes[0].buffer,
                    uBuffer = imageProxy.planes[1].buffer,
                    vBuffer = imageProxy.planes[2].buffer,
                    yRowStride = imageProxy.planes[0].rowStride,
                    uvRowStride = imageProxy.planes[1].rowStride,
                    uvPixelStride = imageProxy.planes[1].pixelStride,
                    width = imageProxy.width,
                    height = imageProxy.height,
                    rotationDegrees = imageProxy.imageInfo.rotationDegrees,
                    frameInfo = arrayOf(Frame.FrameInfo.TimingFrameInfo(imageProxy.imageInfo.timestamp)),
                    imageProxy = imageProxy
                )
            }
            // A JPEG ImageProxy carries the whole compressed image in its single plane.
            ImageFormat.JPEG -> {
                process(
                    buffer = imageProxy.planes[0].buffer,
                    width = imageProxy.width,
                    height = imageProxy.height,
                    rotationDegrees = imageProxy.imageInfo.rotationDegrees,
                    frameInfo = arrayOf(Frame.FrameInfo.TimingFrameInfo(imageProxy.imageInfo.timestamp)),
                    imageProxy = imageProxy
                )
            }
            else -> {
                Log.e("CameraUtil", "Unsupported image format: ${imageProxy.format}")
                // An unsupported format yields a frame with zero-length bytes instead of throwing.
                // The original format, size, rotation and timestamp are kept, so callers can tell
                // what arrived but must handle empty data.
                CameraFrame(
                    size = Size(imageProxy.width, imageProxy.height),
                    format = imageProxy.format,
                    rotationDegrees = imageProxy.imageInfo.rotationDegrees,
                    bytes = byteArrayOf(),
                    frameInfo = arrayOf(
                        Frame.FrameInfo.TimingFrameInfo(
                            timestamp = imageProxy.imageInfo.timestamp
                        )
                    ),
                    imageProxy = imageProxy
                )
            }
        }

    /**
     * Process a JPEG image
     * @param buffer A `ByteBuffer` holding the JPG image
     * @param width The image's width
     * @param height The image's height
     * @param rotationDegrees Rotation of image in degrees
     */
    private external fun process(
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        rotationDegrees: Int,
        frameInfo: Array<Frame.FrameInfo>,
        imageProxy: ImageProxy
    ): CameraFrame

    /**
     * Process a YUV image
     * @param yBuffer Luminance plane data
     * @param uBuffer Blue chroma plane data
     * @param vBuffer Red chroma plane data
     * @param yRowStride Row stride for luminance plane
     * @param uvRowStride Row stride for chroma planes
     * @param uvPixelStride Pixel stride for chroma planes
     * @param width The image's width
     * @param height The image's height
     * @param rotationDegrees Rotation of image in degrees
     */
    private external fun process(
        yBuffer: ByteBuffer,
        uBuffer: ByteBuffer,
        vBuffer: ByteBuffer,
        yRowStride: Int,
        uvRowStride: Int,
        uvPixelStride: Int,
        width: Int,
        height: Int,
        rotationDegrees: Int,
        frameInfo: Array<Frame.FrameInfo>,
        imageProxy: ImageProxy
    ): CameraFrame
}
