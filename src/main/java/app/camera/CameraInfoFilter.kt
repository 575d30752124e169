/*
 * Picks back-facing cameras and builds a RenbeDexCameraInfo for one of them, with a high
 * resolution option that is switched on or off by the settings passed in. mapList narrows a camera
 * list in up to three passes, each looser than the last, and returns the first non-empty result.
 * toRenbeDexInfo then builds the record for a single camera. Both paths build a fresh
 * CameraCapabilities for each camera and judge sizes against preferredSizes, the 16:9 aspectRatio
 * and findHighResSize. The only state is fixed at construction, so the filter holds nothing that
 * changes between calls.
 */
package app.camera

import android.hardware.camera2.CameraCharacteristics
import android.util.Rational
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import app.camera2.CameraProfileResolver
import app.camera3.CameraCapabilities
import com.lanlazo.renbedex.camera.a.a_2
import com.lanlazo.renbedex.camera.a.k_2
import com.lanlazo.renbedex.core.RenbeDexCameraInfo
import com.lanlazo.renbedex.core.RenbeDexSettings

class CameraInfoFilter(cameraSettings: RenbeDexSettings.Camera) : CameraInfoMapper {

    /**
     * Read once at construction. When true, the first pass of mapList requires high resolution
     * analysis and still sizes, and the second pass drops that requirement if no camera passes the
     * first.
     */
    private val fallbackEnabled: Boolean = CameraProfileResolver.isHighResolutionEnabled(cameraSettings)

    /**
     * Order matters: preferredSizes.first(), 1920x1080, is the target for the analysis fallback in
     * both toRenbeDexInfo and isCameraSuitable.
     */
    private val preferredSizes = listOf(Size(1920, 1080), Size(1280, 720))
    private val aspectRatio = Rational(16, 9)
    private val lensFacing: Int = CameraCharacteristics.LENS_FACING_BACK

    override fun toRenbeDexInfo(cameraInfo: Camera2CameraInfo): RenbeDexCameraInfo? {
        val capabilities = CameraCapabilities(cameraInfo)

        // Skip camera if it's not facing back
        if (capabilities.facing != lensFacing) {
            return null
        }

        val focusModes = a_2.a.d(capabilities.focusModes)
        // A camera counts as autofocus capable if any one of the three focus modes is present.
        val autoFocusSupported = focusModes.a(k_2.AUTO_FOCUS)
                || focusModes.a(k_2.CONTINUOUS_PICTURE_FOCUS)
                || focusModes.a(k_2.CONTINUOUS_VIDEO_FOCUS)
        val flashSupported = capabilities.hasTorch

        // Used only to decide whether findHighResSize runs over the analysis sizes.
        val supportsHighResAnalysis = a_2.a.m(
            capabilities.hardwareLevel,
            capabilities.availableCapabilities
        )

        val supportsHighResStill = a_2.a.l(capabilities.hardwareLevel)

        // All three sizes are first chosen against preferredSizes. Only preview and analysis get a
        // fallback below, so a null captureSize always rejects the camera.
        var previewSize: Size? = a_2.a.c(capabilities.previewSizes, preferredSizes)
        var analysisSize: Size? = a_2.a.c(capabilities.imageAnalysisSizes, preferredSizes)
        val captureSize: Size? = a_2.a.c(capabilities.pictureSizes, preferredSizes)
        // Cleared when preview or analysis had to fall back. The first RenbeDexCameraInfo flag is
        // therefore true only with autofocus and both of those sizes taken from preferredSizes.
        var usePreferred = true

        // The fallback keeps whichever size already matched and fills only the missing one.
        // Preview goes through findDefaultSize, and analysis aims at 1920x1080 at 16:9. Either one
        // can still come back null.
        if (previewSize == null || analysisSize == null) {
            previewSize = previewSize ?: findDefaultSize(capabilities)
            analysisSize =
                analysisSize ?: a_2.a.b(capabilities.imageAnalysisSizes, preferredSizes.first(), aspectRatio)
            usePreferred = false
        }

        // High resolution sizes are optional. They stay null when the hardware checks fail or
        // findHighResSize finds nothing, and they never cause a rejection.
        val highResAnalysisSize = if (supportsHighResAnalysis) findHighResSize(capabilities.imageAnalysisSizes) else null
        val highResStillSize = if (supportsHighResStill) findHighResSize(capabilities.pictureSizes) else null

        if (previewSize == null || analysisSize == null || captureSize == null) {
            return null
        }

        // The second flag is plain autofocus support. The hardware level is passed in its string
        // form.
        return RenbeDexCameraInfo(
            autoFocusSupported && usePreferred,
            autoFocusSupported,
            flashSupported,
            previewSize,
            analysisSize,
            captureSize,
            capabilities.hardwareLevel.toString(),
            a_2.a.e(capabilities.facing),
            highResAnalysisSize,
            highResStillSize
        )
    }

    /**
     * With fallbackEnabled false, the second filter would repeat the first with the same
     * arguments, so it is skipped. Example: with fallbackEnabled true and no back camera that has
     * a high resolution analysis size, the second pass still requires autofocus and preferred
     * sizes but not high resolution.
     */
    override fun mapList(cameraInfoList: List<Camera2CameraInfo>): List<Camera2CameraInfo> {
        var matchingCameras = cameraInfoList.filter {
            isCameraSuitable(it, autoFocus = true, matchPreferredSize = true, highResFormat = fallbackEnabled)
        }
        if (fallbackEnabled && matchingCameras.isEmpty()) {
            matchingCameras = cameraInfoList.filter {
                isCameraSuitable(it, autoFocus = true, matchPreferredSize = true, highResFormat = false)
            }
        }
        // This last resort drops the autofocus requirement and loosens the preview and analysis
        // checks. If it also finds nothing, the empty list is returned.
        if (matchingCameras.isEmpty()) {
            matchingCameras = cameraInfoList.filter {
                isCameraSuitable(it, autoFocus = false, matchPreferredSize = false, highResFormat = false)
            }
        }
        return matchingCameras
    }

    /**
     * Also returns null for an empty list.
     */
    fun findHighResSize(availableSizes: List<Size>): Size? {
        // Only a match larger than 1920x1080 counts as high resolution
        val highResPreferentialSize = Size(2688, 1512)
        // The target is 2688x1512 at 16:9. The match is then dropped unless a_2.a.a of it is above
        // a_2.a.a of 1920x1080, so a 1920x1080 result gives null.
        val sizeMatch = a_2.a.b(availableSizes, highResPreferentialSize, aspectRatio)
        return if (sizeMatch == null || a_2.a.a(sizeMatch) <= a_2.a.a(
                Size(
                    1920,
                    1080
                )
            )) {
            null
        } else {
            sizeMatch
        }
    }

    /**
     * Null when nothing is found for a 1920x1080 target at 16:9. toRenbeDexInfo then rejects the
     * camera if preview had no preferred match.
     */
    fun findDefaultSize(cameraCapabilities: CameraCapabilities): Size? {
        return a_2.a.b(
            cameraCapabilities.previewSizes,
            Size(
                1920,
                1080
            ),
            aspectRatio
        )
    }

    /**
     * autoFocus false skips the focus check. matchPreferredSize false swaps the preview and
     * analysis checks for the fallbacks toRenbeDexInfo uses. highResFormat true replaces the
     * analysis and capture checks with high resolution ones.
     */
    fun isCameraSuitable(
        cameraInfo: Camera2CameraInfo, autoFocus: Boolean,
        matchPreferredSize: Boolean, highResFormat: Boolean
    ): Boolean {
        val capabilities = CameraCapabilities(cameraInfo)
        val focusModes = a_2.a.d(capabilities.focusModes)
        val isBackFacing = capabilities.facing == lensFacing
        val hasAutoFocus = focusModes.a(k_2.AUTO_FOCUS)
                || focusModes.a(k_2.CONTINUOUS_PICTURE_FOCUS)
                || focusModes.a(k_2.CONTINUOUS_VIDEO_FOCUS)
        val supportsHighResAnalysis = a_2.a.m(
            capabilities.hardwareLevel,
            capabilities.availableCapabilities
        )

        val supportsHighResStill = a_2.a.l(capabilities.hardwareLevel)

        val previewSizes = capabilities.previewSizes
        val analysisSizes = capabilities.imageAnalysisSizes
        val captureSizes = capabilities.pictureSizes

        // Passes when a_2.a.n holds for any preferred size against the preview sizes.
        val matchesPreviewSize = if (matchPreferredSize) {
            preferredSizes.any { a_2.a.n(previewSizes, it) }
        } else {
            findDefaultSize(capabilities) != null
        }

        // High resolution analysis needs both the hardware check and a findHighResSize hit, and
        // preferred sizes are not consulted then.
        val matchesAnalysisSize = if (highResFormat) {
            supportsHighResAnalysis && (findHighResSize(analysisSizes) != null)
        } else {
            if (matchPreferredSize) {
                preferredSizes.any { a_2.a.n(analysisSizes, it) }
            } else {
                a_2.a.b(analysisSizes, preferredSizes.first(), aspectRatio) != null
            }
        }

        // Without high res, capture must match preferredSizes even when matchPreferredSize is
        // false. This mirrors toRenbeDexInfo, which has no capture fallback.
        val matchesCaptureSize = if (!highResFormat) {
            preferredSizes.any { a_2.a.n(captureSizes, it) }
        } else {
            supportsHighResStill && (findHighResSize(captureSizes) != null)
        }

        // Every condition must hold. autoFocus can only add a requirement, never remove one.
        return isBackFacing && (!autoFocus || hasAutoFocus) && matchesPreviewSize && matchesCaptureSize && matchesAnalysisSize
    }
}
