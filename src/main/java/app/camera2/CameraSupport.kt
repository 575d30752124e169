/*
 * Starts a camera frame source for the given settings and reports a single readiness result to a
 * callback. start builds a FrameProducer, then picks a CameraInfoMapper from the resolved camera
 * profile, then hands both to observeCamera. observeCamera registers a one-time observer on the
 * producer's event stream and only then passes the mapper to n. onCameraEvent turns the received
 * event into a CameraSupportResult, calls the listener and releases the producer, so the caller
 * gets camera information back rather than a running producer.
 */
package app.camera2

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.camera.CameraInfoFilter
import app.camera.CameraInfoMapper
import app.camera.FallbackCameraInfoFilter
import app.camera.SizedCameraInfoFilter
import app.camera.profile.resolveProfile
import com.lanlazo.renbedex.camera.frameproducers.CameraWrapper
import com.lanlazo.renbedex.camera.frameproducers.FrameProducer
import com.lanlazo.renbedex.camera.frameproducers.a_2
import com.lanlazo.renbedex.core.RenbeDexCameraInfo
import com.lanlazo.renbedex.core.RenbeDexSettings
import com.lanlazo.renbedex.core.LiveDataUtils

object CameraSupport {
    /**
     * Either one success carrying the camera info or one of three error objects; onCameraEvent
     * maps any event that is not CameraInitialized, InsufficientCamera or CameraNotAvailable,
     * including a null event, to GenericCameraError.
     */
    sealed class CameraSupportResult {
        class CameraReady(val cameraInfo: RenbeDexCameraInfo) : CameraSupportResult()

        sealed class CameraSupportError : CameraSupportResult() {
            object CameraNotAvailable : CameraSupportError()
            object InsufficientCamera : CameraSupportError()
            object GenericCameraError : CameraSupportError()
        }
    }

    @JvmStatic
    fun start(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        cameraSettings: RenbeDexSettings.Camera,
        cameraSupportResultListener: (CameraSupportResult) -> Unit
    ) {
        val frameProducer = createFrameProducer(context, lifecycleOwner, cameraSettings)
        val cameraSelectorFilter = createSelectorFilter(cameraSettings)

        observeCamera(lifecycleOwner, frameProducer, cameraSelectorFilter, cameraSupportResultListener)
    }

    fun createFrameProducer(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        cameraSettings: RenbeDexSettings.Camera
    ): FrameProducer {
        // Injected frames replace the real camera when configured
        val frameInjection = cameraSettings.a.c()
        // A non-null result from cameraSettings.a.c() selects a_2; a null result falls back to
        // CameraWrapper.
        return if (frameInjection != null) {
            a_2(context, frameInjection)
        } else {
            CameraWrapper(context, lifecycleOwner, cameraSettings)
        }
    }

    fun createSelectorFilter(cameraSettings: RenbeDexSettings.Camera): CameraInfoMapper {
        // The when is used as an expression with no else branch, so it compiles only while it
        // covers every Profile value.
        return when (cameraSettings.resolveProfile()) {
            RenbeDexSettings.Camera.Profile.DOCUMENT_BACK_CAMERA -> CameraInfoFilter(cameraSettings)
            RenbeDexSettings.Camera.Profile.FACE_FRONT_CAMERA -> SizedCameraInfoFilter()
            RenbeDexSettings.Camera.Profile.FACE_BACK_CAMERA -> FallbackCameraInfoFilter()
        }
    }

    fun observeCamera(
        lifecycleOwner: LifecycleOwner,
        frameProducer: FrameProducer,
        cameraSelectorFilter: CameraInfoMapper,
        cameraSupportResultListener: (CameraSupportResult) -> Unit
    ) {
        // The observer is attached before n is called on the producer.
        LiveDataUtils.observeOnce(frameProducer.o(), lifecycleOwner, Observer<FrameProducer.Event> {
            onCameraEvent(cameraSupportResultListener, frameProducer, it)
        })
        frameProducer.n(cameraSelectorFilter)
    }

    private fun onCameraEvent(
        cameraSupportResultListener: (CameraSupportResult) -> Unit,
        frameProducer: FrameProducer,
        event: FrameProducer.Event?
    ) {
        cameraSupportResultListener(
            if (event is FrameProducer.Event.CameraInitialized) {
                CameraSupportResult.CameraReady(event.cameraInfo)
            } else when (event) {
                is FrameProducer.Event.InitializationError.InsufficientCamera -> CameraSupportResult.CameraSupportError.InsufficientCamera
                is FrameProducer.Event.InitializationError.CameraNotAvailable -> CameraSupportResult.CameraSupportError.CameraNotAvailable
                else -> CameraSupportResult.CameraSupportError.GenericCameraError
            }
        )
        // Runs after the listener on success and error alike, so the producer is never kept once
        // its first event is handled.
        frameProducer.release()
    }
}
