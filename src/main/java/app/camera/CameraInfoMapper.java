/*
 * Contract that maps a list of Camera2CameraInfo and converts a single one to RenbeDexCameraInfo.
 */
package app.camera;

import androidx.camera.camera2.interop.Camera2CameraInfo;

import com.lanlazo.renbedex.core.RenbeDexCameraInfo;

import java.util.List;

public interface CameraInfoMapper {
    List<Camera2CameraInfo> mapList(List<Camera2CameraInfo> list);

    RenbeDexCameraInfo toRenbeDexInfo(Camera2CameraInfo camera2CameraInfo);
}
