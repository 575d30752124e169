/*
 * Picks front-facing cameras, using only 1920x1080 and 1280x720 as its size list. Otherwise its
 * rules are the same as those of FallbackCameraInfoFilter. mapList tries exact size matches first,
 * then an aspect ratio fallback aimed at 1920x1080 with the ratio of the chosen capture size.
 * toRenbeDexInfo fills any missing preview or analysis size the same way and marks the record as
 * not matching expectations when it had to. Capture must always match the list, and autofocus is
 * reported but never required.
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

class SizedCameraInfoFilter : CameraInfoMapper {

    /**
     * sizes.first() is the fallback target. Unlike the back camera fallback list, there is no
     * 640x480 entry.
     */
    private val sizes = listOf(Size(1920, 1080), Size(1280, 720))
    private val lensFacing: Int = CameraCharacteristics.LENS_FACING_FRONT

    override fun toRenbeDexInfo(cameraInfo: Camera2CameraInfo): RenbeDexCameraInfo? {
        val capabilities = CameraCapabilities(cameraInfo)

        // Skip camera if it's not facing front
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

        var profileMatchesExpectations = true
        // The fallback ratio comes from the chosen capture size. When that is null, preview and
        // analysis get no fallback and the camera is rejected below.
        val captureSizeRational = captureSize?.let { Rational(it.width, it.height) }
        if (previewSize == null || analysisSize == null) {
            // Cleared whenever a fallback is needed, even if it then succeeds.
            profileMatchesExpectations = false
            if (captureSizeRational != null) {
                previewSize = previewSize ?: a_2.a.b(capabilities.previewSizes, sizes.first(), captureSizeRational)
                analysisSize = analysisSize ?: a_2.a.b(capabilities.imageAnalysisSizes, sizes.first(), captureSizeRational)
            }
        }

        // Any of the three sizes still null rejects the camera. Autofocus and torch only feed the
        // record.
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
     * Exact matches win. The ratio fallback runs only when no camera passes them, and an empty
     * result is returned as is.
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
        val isFacingMatch = capabilities.facing == lensFacing

        val previewSizes = capabilities.previewSizes
        val analysisSizes = capabilities.imageAnalysisSizes
        val captureSizes = capabilities.pictureSizes

        // Required in both passes, because the fallback ratio for preview and analysis is derived
        // from the capture match.
        val matchesCaptureSize = sizes.any { a_2.a.n(captureSizes, it) }
        val captureSizeRational = a_2.a.c(captureSizes, sizes)?.let { Rational(it.width, it.height) }
        val matchesPreviewSize = if (exactSizeMatch) {
            sizes.any { a_2.a.n(previewSizes, it) }
        } else {
            // Without a capture ratio the fallback fails, so a camera cannot pass here unless its
            // capture size matched.
            captureSizeRational != null && (a_2.a.b(previewSizes, sizes.first(), captureSizeRational) != null)
        }
        val matchesAnalysisSize = if (exactSizeMatch) {
            sizes.any { a_2.a.n(analysisSizes, it) }
        } else {
            captureSizeRational != null && (a_2.a.b(analysisSizes, sizes.first(), captureSizeRational) != null)
        }

        return isFacingMatch && matchesPreviewSize && matchesCaptureSize && matchesAnalysisSize
    }
}
