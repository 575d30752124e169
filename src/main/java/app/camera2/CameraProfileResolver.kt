package app.camera2

import com.lanlazo.renbedex.core.RenbeDexSettings

/**
 * Camera settings with their defaults filled in.
 */
object CameraProfileResolver {

    /** Whether analysis and the photo should use the camera's high-resolution sizes (off by default). */
    @JvmStatic
    fun isHighResolutionEnabled(cameraSettings: RenbeDexSettings.Camera): Boolean =
        cameraSettings.a.highResolution ?: false
}
