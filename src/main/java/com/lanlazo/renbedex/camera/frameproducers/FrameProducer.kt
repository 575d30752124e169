package com.lanlazo.renbedex.camera.frameproducers

import androidx.lifecycle.LiveData
import app.camera.CameraInfoMapper
import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.RenbeDexCameraInfo

/**
 * A source of frames for analysis and of the photo that is finally taken: the camera, or images
 * played in its place.
 */
interface FrameProducer {

    /** What happened to the source: it started with a camera, or why it could not. */
    fun o(): LiveData<Event>

    /** Starts the source with the first camera that [cameraInfoMapper] accepts. */
    fun n(cameraInfoMapper: CameraInfoMapper)

    /**
     * Frames go to [listener] from now on, on a thread of the source; each must be closed before
     * the next one comes. Null stops the frames.
     */
    fun setFrameListener(listener: ((Frame) -> Unit)?)

    /** Takes a photo; [onPhoto] gets it as a JPEG frame on the main thread, or null when it failed. */
    fun takePhoto(onPhoto: (Frame?) -> Unit)

    /** Stops the source and gives back the camera. */
    fun release()

    sealed class Event {
        class CameraInitialized(val cameraInfo: RenbeDexCameraInfo) : Event()

        sealed class InitializationError : Event() {
            /** The device has no camera, or none can be opened now. */
            object CameraNotAvailable : InitializationError()

            /** No camera meets what the capture needs. */
            object InsufficientCamera : InitializationError()

            /** Opening the source failed. */
            class Failed(val cause: Throwable) : InitializationError()
        }
    }
}
