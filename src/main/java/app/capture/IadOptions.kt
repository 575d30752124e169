package app.capture

import android.util.Size
import net.talriria.face.iad.capture.internal.Level
import net.talriria.face.iad.capture.internal.n2_2
import net.talriria.renbedex.iad.PayloadSize

/**
 * What a capture request holds: the steps (the images cut from the current frame, one of them the
 * avatar), the regions cut at full resolution, the image cut from the paired frame as the photo
 * step, and the JPEG quality level.
 */
internal class IadOptions(
    val payloadSize: PayloadSize,
    val level: Level,
    val captureSettings: CaptureSettings,
) {

    /**
     * @throws IllegalArgumentException when there is no step, the avatar is not one of the steps, or
     * a face step has no size
     */
    fun validate() {
        val steps = captureSettings.steps
        require(steps.isNotEmpty()) { "A capture needs at least one step" }
        require(captureSettings.avatarStepIndex() in steps.indices) { "The avatar must be one of the steps" }
        (steps + captureSettings.photoStep).forEach {
            require(it.model != ImageCaptureModel.FaceOnly || it.size != null) { "A face step needs a size" }
        }
    }

    class CaptureSettings(
        val steps: List<Step>,
        private val avatarIndex: Int,
        val regionProfile: RegionProfile?,
        val photoStep: Step,
    ) {
        fun avatarStepIndex(): Int = avatarIndex
    }

    class Step(val model: ImageCaptureModel, val size: Size?)

    class RegionProfile(val size: Size, val mode: n2_2)

    companion object {
        private val FACE_SMALL = Size(240, 320)
        private val FACE_NORMAL = Size(480, 640)
        private val REGION = Size(64, 64)

        /** The small kind has only the face as avatar and photo; the normal one adds the whole frame and regions. */
        fun of(payloadSize: PayloadSize): IadOptions = when (payloadSize) {
            PayloadSize.Small -> IadOptions(
                payloadSize, Level.Low,
                CaptureSettings(
                    steps = listOf(Step(ImageCaptureModel.FaceOnly, FACE_SMALL)),
                    avatarIndex = 0,
                    regionProfile = null,
                    photoStep = Step(ImageCaptureModel.FaceOnly, FACE_SMALL),
                )
            )
            PayloadSize.Normal -> IadOptions(
                payloadSize, Level.Normal,
                CaptureSettings(
                    steps = listOf(Step(ImageCaptureModel.FaceOnly, FACE_NORMAL), Step(ImageCaptureModel.Fullscreen, null)),
                    avatarIndex = 0,
                    regionProfile = RegionProfile(REGION, n2_2.Grid),
                    photoStep = Step(ImageCaptureModel.Fullscreen, null),
                )
            )
        }
    }
}
