/*
 * Gathers camera lookups behind instance methods that keep no state: Camera2 interop views of a
 * CameraX control and info, the process-wide camera provider, and the system CameraManager.
 */
package app.camera3

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture

internal class CameraApiHelper {
    fun toCamera2Control(cameraControl: CameraControl): Camera2CameraControl {
        return Camera2CameraControl.from(cameraControl)
    }

    fun toCamera2Info(cameraInfo: CameraInfo): Camera2CameraInfo {
        return Camera2CameraInfo.from(cameraInfo)
    }

    /**
     * The provider arrives through a future, so callers must wait for it to complete before using
     * the provider.
     */
    fun getCameraProvider(context: Context): ListenableFuture<ProcessCameraProvider> {
        return ProcessCameraProvider.getInstance(context)
    }

    fun getCameraManager(context: Context): CameraManager {
        return context.getSystemService(CameraManager::class.java)
    }

}
