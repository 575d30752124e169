package camera.provider;

import android.content.Context;

import androidx.camera.camera2.internal.Camera2CameraFactory;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.InitializationException;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraThreadConfig;
import androidx.camera.core.internal.StreamSpecsCalculator;

/**
 * Supplies the Camera2 implementation of CameraFactory, passing the context, thread config,
 * selector, retry timeout, CameraX config and stream specs calculator through unchanged.
 */
public final class CameraFactoryProvider implements CameraFactory.Provider {

    @Override
    public CameraFactory newInstance(Context context, CameraThreadConfig cameraThreadConfig, CameraSelector availableCamerasSelector, long cameraOpenRetryMaxTimeoutInMillis, CameraXConfig cameraXConfig, StreamSpecsCalculator streamSpecsCalculator) throws InitializationException {
        return new Camera2CameraFactory(context, cameraThreadConfig, availableCamerasSelector, cameraOpenRetryMaxTimeoutInMillis, cameraXConfig, streamSpecsCalculator);
    }
}
