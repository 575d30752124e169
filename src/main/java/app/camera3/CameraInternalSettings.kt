/*
 * Bundles the sizes and rotation settings for a camera session: preview, analysis and picture
 * sizes, optional high-resolution analysis and picture sizes, a rotation value and a flag enabling
 * output rotation.
 */
package app.camera3

import android.util.Size
import com.lanlazo.renbedex.core.RenbeDexCameraInfo

/**
 * As a data class, equality and copy() span all seven fields, so copy(rotation = r) keeps every
 * size unchanged.
 */
data class CameraInternalSettings(
    val previewSize: Size,
    val imageAnalysisSize: Size,
    val pictureSize: Size,

    val rotation: Int,
    val enableOutputRotation: Boolean,

    val imageAnalysisHighResolutionSize: Size?,
    val pictureHighResolutionSize: Size?
) {

    /**
     * Sizes come from RenbeDexCameraInfo, while rotation and the output-rotation flag are supplied
     * by the caller.
     */
    constructor(RenbeDexCameraInfo: RenbeDexCameraInfo, rotation: Int, enableOutputRotation: Boolean) :
            this(
                previewSize = RenbeDexCameraInfo.g(),
                imageAnalysisSize = RenbeDexCameraInfo.d(),
                pictureSize = RenbeDexCameraInfo.f(),
                imageAnalysisHighResolutionSize = RenbeDexCameraInfo.c(),
                pictureHighResolutionSize = RenbeDexCameraInfo.e(),
                rotation = rotation,
                enableOutputRotation = enableOutputRotation
            )

}
