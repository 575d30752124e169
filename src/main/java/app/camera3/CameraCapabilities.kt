/*
 * Holds a snapshot of one camera's output sizes, focus modes, torch, facing, hardware level and
 * capability list. It is either built directly or filled from a Camera2CameraInfo by the secondary
 * constructor.
 */
package app.camera3

import android.graphics.ImageFormat
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import com.lanlazo.renbedex.camera.a.a_2
import com.lanlazo.renbedex.camera.a.d_2

data class CameraCapabilities(
    val previewSizes: List<Size>,
    val imageAnalysisSizes: List<Size>,
    val pictureSizes: List<Size>,

    val focusModes: List<Any>,
    val hasTorch: Boolean,
    val facing: Int,

    val hardwareLevel: d_2,
    val availableCapabilities: List<Any>
) {
    /**
     * Analysis and picture sizes come from the same call and differ only by format: YUV_420_888
     * for analysis, JPEG for pictures.
     */
    constructor(cameraInfo: Camera2CameraInfo) : this(
        previewSizes = a_2.a.s(cameraInfo),
        imageAnalysisSizes = a_2.a.g(cameraInfo, ImageFormat.YUV_420_888),
        pictureSizes = a_2.a.g(cameraInfo, ImageFormat.JPEG),

        focusModes = a_2.a.r(cameraInfo),
        hasTorch = a_2.a.t(cameraInfo),
        facing = a_2.a.o(cameraInfo),
        hardwareLevel = a_2.a.q(cameraInfo),
        availableCapabilities = a_2.a.f(cameraInfo)
    )
}
