/*
 * Wraps one frame session in two steps. submitFrame feeds camera frames and reports whether the
 * session is ready for the photo, and analyze then submits the JPEG photo with its timestamp and
 * returns the encoded photo. Each step first checks the licence flag, then runs a local image test
 * (darkness for frames, glare for photos), and only then calls the session, mapping its outcomes
 * to IadError or IadStatus. The session is shared by all calls until close.
 */
package iad

import android.content.Context
import android.graphics.BitmapFactory
import app.capture.CaptureClosed
import app.capture.CaptureError
import app.capture.CaptureState
import app.capture.EmptyInput
import app.capture.ErrorResult
import app.capture.FrameNotFound
import app.capture.FrameSession
import app.capture.FramesNotReady
import app.capture.IadOptions
import app.capture.ImageInfo2
import app.capture.Outcome
import app.capture.PhotoPayload
import app.capture.ProcessingError
import app.capture.SessionClosed
import app.capture.SuccessResult
import app.capture.TimestampInvalid
import net.talriria.face.iad.capture.internal.b0_2
import net.talriria.face.iad.capture.internal.l3_2
import net.talriria.face.iad.capture.internal.w
import net.talriria.renbedex.iad.ReadyToCapture

/**
 * Makes the liveness record of a face capture: the camera frames go into a frame session, and the
 * photo is encoded with the frames around it into a capture request. It needs a licence key; an
 * empty key is refused. Frames too dark to show a face are refused, and with [bioPhotoGlare] set,
 * so is a photo with a larger share of blown-out pixels.
 */
class IadCaptureCore(
    context: Context,
    license: ByteArray,
    iadConfig: IadConfig,
    private val bioPhotoGlare: Float?,
) {
    /**
     * Only emptiness of the key is checked here; with an empty key every call fails at once
     * without touching the session.
     */
    private val licensed = license.isNotEmpty()
    private val session = FrameSession(context, IadOptions.of(iadConfig.payloadSize))

    fun submitFrame(input: IadFrameInput): IadResult<IadFrameState, IadError> {
        if (!licensed) return IadResult.Error(IadError.Sdk)
        // In NV21 the first width*height bytes are the luminance plane, so only those bytes are
        // averaged; dark frames never reach the session.
        if (isDark(input.image.yuvData, input.image.width * input.image.height)) return IadResult.Error(IadError.Dark)
        val result = try {
            session.submitFrame(input.image, ImageInfo2(ImageInfo2.Timing(input.timestamp), input.rotationDegrees))
        } catch (e: w) {
            return IadResult.Error(IadError.Sdk)
        } catch (e: b0_2) {
            return IadResult.Error(IadError.Sdk)
        }
        return when (result) {
            is SuccessResult -> {
                // A success whose value is not a CaptureState is reported as Other rather than as
                // a state.
                val state = result.value as? CaptureState ?: return IadResult.Error(IadError.Other)
                IadResult.Success(
                    IadFrameState.Ready(if (state.readyToCapture == l3_2.Yes) ReadyToCapture.Yes else ReadyToCapture.No)
                )
            }
            is ErrorResult -> IadResult.Error(frameError(result.error))
            else -> IadResult.Error(IadError.Other)
        }
    }

    fun analyze(input: IadCaptureInput): IadResult<IadPayload, IadStatus> {
        if (!licensed) return IadResult.Error(IadStatus.Unavailable)
        // A glaring photo is refused as Invalid before the session sees it.
        if (hasTooMuchGlare(input.bytes)) return IadResult.Error(IadStatus.Invalid)
        return when (val result = session.submitPhoto(input.bytes, input.timestamp)) {
            is SuccessResult -> {
                val payload = result.value as? PhotoPayload ?: return IadResult.Error(IadStatus.Corrupt)
                IadResult.Success(IadPayload.Captured(payload.photo))
            }
            is ErrorResult -> IadResult.Error(photoStatus(result.error))
            else -> IadResult.Error(IadStatus.Unavailable)
        }
    }

    fun close() {
        session.close()
    }

    private fun frameError(outcome: Outcome): IadError = when (outcome) {
        TimestampInvalid.INSTANCE -> IadError.NoTimestamp
        SessionClosed, CaptureClosed -> IadError.Cancelled
        ProcessingError, CaptureError -> IadError.Sdk
        EmptyInput -> IadError.Other
        else -> IadError.Other
    }

    private fun photoStatus(outcome: Outcome): IadStatus = when (outcome) {
        // FramesNotReady means the photo came before the frames sufficed, so it maps to Pending
        // rather than to a failure.
        FramesNotReady -> IadStatus.Pending
        FrameNotFound -> IadStatus.Invalid
        SessionClosed, CaptureClosed -> IadStatus.Unavailable
        ProcessingError, CaptureError -> IadStatus.Corrupt
        else -> IadStatus.Unavailable
    }

    /** Whether the mean brightness of the frame's luminance samples is below [DARK_LEVEL]. */
    private fun isDark(nv21: ByteArray, luminance: Int): Boolean {
        // Bounding by the array size keeps a short buffer from being overrun; with no bytes the
        // frame is not counted as dark.
        val count = minOf(luminance, nv21.size)
        if (count == 0) return false
        var sum = 0L
        var samples = 0
        var i = 0
        // Every SAMPLE_STEP-th byte is sampled: a 640x480 frame gives 307200 bytes and 3042
        // samples. The mean uses integer division, so a mean of 29.9 counts as 29, which is below
        // DARK_LEVEL.
        while (i < count) {
            // The mask turns the signed byte into 0..255.
            sum += nv21[i].toInt() and 0xff
            samples++
            i += SAMPLE_STEP
        }
        return sum / samples < DARK_LEVEL
    }

    /** Whether more than [bioPhotoGlare] of the photo's pixels are blown out. */
    private fun hasTooMuchGlare(jpeg: ByteArray): Boolean {
        // Without a threshold, or when the bytes do not decode, the photo never counts as glaring.
        val limit = bioPhotoGlare ?: return false
        // A sample size of 4 decodes a quarter of the width and height, so there are 16 times
        // fewer pixels to count.
        val options = BitmapFactory.Options().apply { inSampleSize = GLARE_SAMPLE_SIZE }
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options) ?: return false
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        bitmap.recycle()
        // The weights add up to 256, so the shift yields a 0..255 brightness: pure white gives
        // 255*256 shr 8 = 255, which is at least BLOWN_LEVEL.
        val blown = pixels.count { p ->
            val r = (p shr 16) and 0xff
            val g = (p shr 8) and 0xff
            val b = p and 0xff
            (r * 77 + g * 150 + b * 29) shr 8 >= BLOWN_LEVEL
        }
        // The share must exceed the limit: with a limit of 0.1, 150 blown pixels out of 1000 give
        // 0.15, which counts as glare.
        return pixels.isNotEmpty() && blown.toFloat() / pixels.size > limit
    }

    private companion object {
        const val SAMPLE_STEP = 101
        const val DARK_LEVEL = 30
        const val GLARE_SAMPLE_SIZE = 4
        const val BLOWN_LEVEL = 250
    }
}
