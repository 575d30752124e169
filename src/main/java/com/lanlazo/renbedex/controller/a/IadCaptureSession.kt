/*
 * Wraps an IadCaptureCore in a two-step session. First, submitFrame validates NV21 frames that
 * carry a positive timestamp, feeds them to the core and records whether the core reports it is
 * ready to capture. Then analyzeInput asks the core to analyze a byte input and converts the
 * outcome into an IadCaptureResult. submitFrame reports problems by throwing AnalysisException,
 * whereas analyzeInput returns FailureResult statuses. The ready flag is the only state the two
 * share, and close clears it.
 */
package com.lanlazo.renbedex.controller.a

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.YuvImage
import android.util.Base64
import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.RenbeDexSettings
import kotlin.text.Charsets
import iad.IadCaptureCore
import iad.IadCaptureInput
import iad.IadConfig
import iad.IadError
import iad.IadFrameInput
import iad.IadFrameState
import iad.IadPayload
import iad.IadResult
import iad.IadStatus
import renbedex.settings.aiPayloadSize
import net.talriria.renbedex.iad.PayloadSize
import net.talriria.renbedex.iad.ReadyToCapture

internal class IadCaptureSession(private val iadCaptureCore: IadCaptureCore) {

    /**
     * Set only by submitFrame from the core's Ready state and cleared by close; analyzeInput
     * refuses to run while it is false.
     */
    private var ready = false

    fun isReady() = ready

    fun submitFrame(frame: Frame) {
        // NV21 is required because the bytes are wrapped below in a YuvImage declared as NV21.
        if (frame.imageFormat != ImageFormat.NV21) {
            throw AnalysisException(CaptureError.InvalidImage)
        }

        // The first TimingFrameInfo supplies the timestamp. A missing or non-positive value, such
        // as 0, is rejected with NoTimestamp.
        val timestamp =
            (frame.frameInfos.firstOrNull { it is Frame.FrameInfo.TimingFrameInfo } as? Frame.FrameInfo.TimingFrameInfo)?.timestamp

        if (timestamp == null || timestamp <= 0) {
            throw AnalysisException(CaptureError.NoTimestamp)
        }

        // Any Throwable from the YuvImage constructor is reported as InvalidImage.
        val image = try {
            YuvImage(
                frame.imageBytes,
                ImageFormat.NV21,
                frame.imageSize.width,
                frame.imageSize.height,
                null
            )
        } catch (t: Throwable) {
            throw AnalysisException(CaptureError.InvalidImage)
        }

        val input = IadFrameInput(
            image = image,
            timestamp = timestamp,
            rotationDegrees = frame.rotationDegrees
        )

        // Core errors are thrown as the mapped CaptureError. A Ready state overwrites ready each
        // time, so a later frame can set it back to false.
        when (val result = iadCaptureCore.submitFrame(input)) {
            is IadResult.Error -> throw AnalysisException(result.error.mapError())
            is IadResult.Success -> {
                when (val value = result.value) {
                    is IadFrameState.Ready ->
                        ready = value.readyToCapture == ReadyToCapture.Yes
                }
            }
        }
    }

    /**
     * Returns failures instead of throwing. It yields Invalid until a frame has reported ready,
     * and EmptyInput for empty bytes or a missing or non-positive timestamp. Otherwise it returns
     * the core's analysis outcome.
     */
    fun analyzeInput(input: ByteArray, frameInfos: Array<Frame.FrameInfo>): IadCaptureResult {
        if (!isReady()) {
            return IadCaptureResult.FailureResult(IadCaptureStatus.Invalid)
        }

        if (input.isEmpty()) {
            return IadCaptureResult.FailureResult(IadCaptureStatus.EmptyInput)
        }

        val frameInfo =
            frameInfos.firstOrNull { it is Frame.FrameInfo.TimingFrameInfo } as? Frame.FrameInfo.TimingFrameInfo
        val timestamp = frameInfo?.timestamp

        if (timestamp == null || timestamp <= 0) {
            return IadCaptureResult.FailureResult(IadCaptureStatus.EmptyInput)
        }

        return when (
            val iadResult = iadCaptureCore.analyze(IadCaptureInput(input, timestamp))
        ) {
            is IadResult.Error -> iadResult.error.mapCaptureState()
            is IadResult.Success -> when (val capture = iadResult.value) {
                is IadPayload.Captured -> {
                    val iadRts = capture.capture.bytes
                    // A captured payload with no bytes is reported as Unavailable rather than
                    // success.
                    if (iadRts.isEmpty()) {
                        IadCaptureResult.FailureResult(IadCaptureStatus.Unavailable)
                    } else {
                        IadCaptureResult.SuccessResult(bytes = iadRts)
                    }
                }
            }
        }
    }

    /**
     * One-to-one mapping from core errors to CaptureError, used only by submitFrame.
     */
    private fun IadError.mapError() = when (this) {
        IadError.NoFace -> CaptureError.NoFace
        IadError.Cancelled -> CaptureError.Cancelled
        IadError.NoTimestamp -> CaptureError.NoTimestamp
        IadError.Sdk -> CaptureError.SdkFailure
        IadError.Dark -> CaptureError.LowLight
        IadError.Other -> CaptureError.Unknown
    }

    /**
     * Ready and Complete both map to Ready, and Invalid and Corrupt both map to Invalid. Every
     * branch still yields a FailureResult.
     */
    private fun IadStatus.mapCaptureState() =
        when (this) {
            IadStatus.Ready, IadStatus.Complete -> IadCaptureResult.FailureResult(IadCaptureStatus.Ready)
            IadStatus.Pending -> IadCaptureResult.FailureResult(IadCaptureStatus.Pending)
            IadStatus.Unavailable -> IadCaptureResult.FailureResult(IadCaptureStatus.Unavailable)
            IadStatus.Invalid, IadStatus.Corrupt -> IadCaptureResult.FailureResult(IadCaptureStatus.Invalid)
        }

    /**
     * Clearing ready makes later analyzeInput calls return Invalid at once.
     */
    fun close() {
        iadCaptureCore.close()
        ready = false
    }

    internal companion object Factory {
        fun create(context: Context, settings: RenbeDexSettings): IadCaptureSession {
            // Only SMALL selects the small payload; every other value uses Normal.
            val payloadSize = when (settings.analysis.aiPayloadSize()) {
                RenbeDexSettings.Analysis.AiBasedRtsPayloadSize.SMALL -> PayloadSize.Small
                else -> PayloadSize.Normal
            }

            val iadCaptureCore = IadCaptureCore(
                context = context,
                license = loadKey(),
                iadConfig = IadConfig.create(
                    payloadSize = payloadSize
                ),
                bioPhotoGlare = null
            )

            return IadCaptureSession(iadCaptureCore)
        }

        /**
         * The XOR result is read as US-ASCII text and Base64-decoded into the license bytes handed
         * to IadCaptureCore.
         */
        private fun loadKey(): ByteArray {
            val keyEncoded = xorBytes(byteArrayOf(), byteArrayOf())

            return Base64.decode(keyEncoded.toString(Charsets.US_ASCII), Base64.DEFAULT)
        }

        /**
         * XORs [keyPrimary] with the repeating [keySecondary].
         */
        private fun xorBytes(keyPrimary: ByteArray, keySecondary: ByteArray): ByteArray {
            // The output has keyPrimary's length and keySecondary is cycled by i % size. For
            // example, sizes 5 and 2 use secondary indices 0,1,0,1,0. keySecondary must be
            // non-empty whenever keyPrimary is.
            val key = ByteArray(keyPrimary.size)
            keyPrimary.forEachIndexed { i, byte ->
                key[i] = byte.toInt().xor(keySecondary[i % keySecondary.size].toInt()).toByte()
            }

            return key
        }
    }
}
