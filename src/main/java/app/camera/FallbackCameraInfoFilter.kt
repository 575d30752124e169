/*
 * Picks back-facing cameras without requiring autofocus, using a three-entry size list that
 * includes 640x480. mapList filters with exact size matches first and, only if nothing passes,
 * with an aspect ratio fallback. toRenbeDexInfo fills a missing preview or analysis size with a
 * size near 1920x1080 at the ratio of the chosen capture size. When it has to do that, it marks
 * the record as not matching expectations. No high resolution sizes are passed to the record.
 */
package app.camera

import android.hardware.camera2.CameraCharacteristics
import android.util.Rational
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import app.camera3.CameraCapabilities
import com.lanlazo.renbedex.camera.a.a_2
import com.lanlazo.renbedex.camera.a.k_2
import com.lanlazo.renbedex.core.RenbeDexCameraInfo

class FallbackCameraInfoFilter : CameraInfoMapper {

    /**
     * sizes.first(), 1920x1080, is the target of the ratio fallback in both methods.
     */
    private val sizes = listOf(Size(1920, 1080),
        Size(1280, 720),
        Size(640, 480),
    )
    private val lensFacing: Int = CameraCharacteristics.LENS_FACING_BACK

    override fun toRenbeDexInfo(cameraInfo: Camera2CameraInfo): RenbeDexCameraInfo? {
        val capabilities = CameraCapabilities(cameraInfo)

        // Skip camera if it's not facing back
        if (capabilities.facing != lensFacing) {
            return null
        }

        val focusModes = a_2.a.d(capabilities.focusModes)
        val autoFocusSupported = focusModes.a(k_2.AUTO_FOCUS)
                || focusModes.a(k_2.CONTINUOUS_PICTURE_FOCUS)
                || focusModes.a(k_2.CONTINUOUS_VIDEO_FOCUS)
        val flashSupported = capabilities.hasTorch

        var previewSize: Size? = a_2.a.c(capabilities.previewSizes, sizes)
        var analysisSize: Size? = a_2.a.c(capabilities.imageAnalysisSizes, sizes)
        val captureSize: Size? = a_2.a.c(capabilities.pictureSizes, sizes)

        // Cleared as soon as preview or analysis needs the fallback, even if the fallback then
        // succeeds.
        var profileMatchesExpectations = true
        // The capture size fixes the fallback ratio. For example, 1280x720 gives 16:9 and 640x480
        // gives 4:3. With no capture size, no fallback is tried.
        val captureSizeRational = captureSize?.let { Rational(it.width, it.height) }
        if (previewSize == null || analysisSize == null) {
            profileMatchesExpectations = false
            if (captureSizeRational != null) {
                previewSize = previewSize ?: a_2.a.b(capabilities.previewSizes, sizes.first(), captureSizeRational)
                analysisSize = analysisSize ?: a_2.a.b(capabilities.imageAnalysisSizes, sizes.first(), captureSizeRational)
            }
        }

        // Autofocus is reported in the record but never required.
        if (previewSize == null || analysisSize == null || captureSize == null) {
            return null
        }
        return RenbeDexCameraInfo(
            profileMatchesExpectations,
            autoFocusSupported,
            flashSupported,
            previewSize,
            analysisSize,
            captureSize,
            capabilities.hardwareLevel.toString(),
            a_2.a.e(capabilities.facing)
        )
    }

    /**
     * The second pass runs only when no camera passes with exact matches, and an empty result is
     * returned as is.
     */
    override fun mapList(cameraInfoList: List<Camera2CameraInfo>): List<Camera2CameraInfo> {
        var matchingCameras = cameraInfoList.filter {
            isCameraSuitable(it, exactSizeMatch = true)
        }
        if (matchingCameras.isEmpty()) {
            matchingCameras = cameraInfoList.filter {
                isCameraSuitable(it, exactSizeMatch = false)
            }
        }
        return matchingCameras
    }

    fun isCameraSuitable(
        cameraInfo: Camera2CameraInfo, exactSizeMatch: Boolean
    ): Boolean {
        val capabilities = CameraCapabilities(cameraInfo)
        val isBackFacing = capabilities.facing == lensFacing

        val previewSizes = capabilities.previewSizes
        val analysisSizes = capabilities.imageAnalysisSizes
        val captureSizes = capabilities.pictureSizes

        // Capture must match the list in both passes, since the fallback ratio is taken from it.
        val matchesCaptureSize = sizes.any { a_2.a.n(captureSizes, it) }
        val captureSizeRational = a_2.a.c(captureSizes, sizes)?.let { Rational(it.width, it.height) }
        val matchesPreviewSize = if (exactSizeMatch) {
            sizes.any { a_2.a.n(previewSizes, it) }
        } else {
            // The fallback fails outright when no capture size was chosen, because there is no
            // ratio to aim at.
            captureSizeRational != null && (a_2.a.b(previewSizes, sizes.first(), captureSizeRational) != null)
        }
        val matchesAnalysisSize = if (exactSizeMatch) {
            sizes.any { a_2.a.n(analysisSizes, it) }
        } else {
            captureSizeRational != null && (a_2.a.b(analysisSizes, sizes.first(), captureSizeRational) != null)
        }

        // There is no autofocus condition, unlike the back camera filter that reads the settings.
        return isBackFacing && matchesPreviewSize && matchesCaptureSize && matchesAnalysisSize
    }
}
