package com.lanlazo.renbedex.core

import android.util.Size
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The camera chosen for a capture and how it will be used: whether it met the preferred profile,
 * its focus and torch support, the preview, analysis and still sizes, and the larger sizes for
 * high-resolution capture where the camera has them. It is reported with the session data.
 */
@Serializable
class RenbeDexCameraInfo(
    @SerialName("ProfileMatch") private val profileMatchesExpectations: Boolean,
    @SerialName("AutoFocus") private val autoFocusSupported: Boolean,
    @SerialName("Torch") private val flashSupported: Boolean,
    @SerialName("PreviewSize") @Serializable(with = SizeSerializer::class) private val previewSize: Size,
    @SerialName("AnalysisSize") @Serializable(with = SizeSerializer::class) private val analysisSize: Size,
    @SerialName("CaptureSize") @Serializable(with = SizeSerializer::class) private val captureSize: Size,
    @SerialName("HardwareLevel") private val hardwareLevel: String,
    @SerialName("Facing") private val facing: String,
    @SerialName("HighResAnalysisSize") @Serializable(with = SizeSerializer::class) private val highResAnalysisSize: Size? = null,
    @SerialName("HighResCaptureSize") @Serializable(with = SizeSerializer::class) private val highResStillSize: Size? = null,
) {
    /** Analysis size for high-resolution capture, or null when the camera has none. */
    fun c(): Size? = highResAnalysisSize

    /** Size of the frames that are analysed. */
    fun d(): Size = analysisSize

    /** Still size for high-resolution capture, or null when the camera has none. */
    fun e(): Size? = highResStillSize

    /** Size of the still photo. */
    fun f(): Size = captureSize

    /** Size of the preview. */
    fun g(): Size = previewSize

    /** Writes a size as "1920x1080". */
    object SizeSerializer : KSerializer<Size> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("android.util.Size", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: Size) {
            encoder.encodeString("${value.width}x${value.height}")
        }

        override fun deserialize(decoder: Decoder): Size = Size.parseSize(decoder.decodeString())
    }
}
