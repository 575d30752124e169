/*
 * Runs a CameraX session as a frame source. n asks for the camera provider, and on the main
 * executor bind picks the first camera the mapper accepts, builds the preview (only if a surface
 * provider was set), analysis and capture use cases, and binds them to the lifecycle owner. The
 * outcome is posted to the events LiveData that o returns. Analysis frames reach the frame
 * listener through deliver on one background thread, and photos from takePhoto come back on the
 * main executor; toFrame converts both. bind calls unbind before each new binding, and release
 * calls it before shutting the analysis executor down.
 */
package com.lanlazo.renbedex.camera.frameproducers

import android.content.Context
import android.graphics.ImageFormat
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.camera.CameraInfoMapper
import app.camera2.CameraProfileResolver
import app.camera3.CameraApiHelper
import app.camera3.CameraInternalSettings
import camera.frame.Nv21Converter
import com.lanlazo.renbedex.camera.internal.CameraFrame
import com.lanlazo.renbedex.camera.internal.CameraUtilNativeWrapper
import com.lanlazo.renbedex.core.DisplayUtils
import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.LiveDataUtils
import com.lanlazo.renbedex.core.RenbeDexSettings
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * The camera as a frame source, through CameraX: it picks the camera that the capture's filter
 * accepts, shows the preview, streams NV21 frames for analysis at the chosen analysis size and
 * takes the JPEG photo at the chosen still size, bound to [lifecycleOwner].
 */
class CameraWrapper(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val cameraSettings: RenbeDexSettings.Camera,
) : FrameProducer {

    private val events = MutableLiveData<FrameProducer.Event>()
    private val mainExecutor = ContextCompat.getMainExecutor(context)
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val apiHelper = CameraApiHelper()
    private val nativeUtil = CameraUtilNativeWrapper()
    /**
     * Loaded once, at construction; toFrame checks the result for every image to choose native
     * conversion or the Kotlin path.
     */
    private val nativeUtilLoaded = nativeUtil.loadNativeLibrary()

    private var cameraProvider: ProcessCameraProvider? = null
    private var boundUseCases: List<UseCase> = emptyList()
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var previewSurfaceProvider: Preview.SurfaceProvider? = null

    /**
     * Written by setFrameListener and release on the caller's thread and read in deliver on the
     * analysis thread, so the write must be visible across threads.
     */
    @Volatile
    private var frameListener: ((Frame) -> Unit)? = null

    override fun o(): LiveData<FrameProducer.Event> = events

    /** The preview goes to [surfaceProvider]; set it before [n] for the preview to be shown. */
    fun setPreviewSurfaceProvider(surfaceProvider: Preview.SurfaceProvider) {
        previewSurfaceProvider = surfaceProvider
    }

    override fun n(cameraInfoMapper: CameraInfoMapper) {
        // A synchronous IllegalStateException becomes a Failed event and n returns without
        // registering a listener.
        val providerFuture = try {
            apiHelper.getCameraProvider(context)
        } catch (e: IllegalStateException) {
            LiveDataUtils.postOrSetValue(events, FrameProducer.Event.InitializationError.Failed(e))
            return
        }
        // The listener runs on the main executor, so bind and the event it yields run on the main
        // thread.
        providerFuture.addListener({
            val event = try {
                bind(providerFuture.get(), cameraInfoMapper)
            } catch (e: ExecutionException) {
                // get wraps a failure of the future, so the underlying cause is reported when
                // there is one.
                FrameProducer.Event.InitializationError.Failed(e.cause ?: e)
            } catch (e: IllegalStateException) {
                FrameProducer.Event.InitializationError.Failed(e)
            } catch (e: IllegalArgumentException) {
                FrameProducer.Event.InitializationError.Failed(e)
            }
            LiveDataUtils.postOrSetValue(events, event)
        }, mainExecutor)
    }

    private fun bind(provider: ProcessCameraProvider, cameraInfoMapper: CameraInfoMapper): FrameProducer.Event {
        cameraProvider = provider
        val cameras = provider.availableCameraInfos.map { apiHelper.toCamera2Info(it) }
        if (cameras.isEmpty()) {
            return FrameProducer.Event.InitializationError.CameraNotAvailable
        }
        val suitable = cameraInfoMapper.mapList(cameras)
        // Only the first camera the mapper returns is used. An empty list and a null mapping both
        // give InsufficientCamera, while no camera at all gives CameraNotAvailable.
        val chosen = suitable.firstOrNull() ?: return FrameProducer.Event.InitializationError.InsufficientCamera
        val cameraInfo = cameraInfoMapper.toRenbeDexInfo(chosen)
            ?: return FrameProducer.Event.InitializationError.InsufficientCamera

        val sizes = CameraInternalSettings(cameraInfo, DisplayUtils.getRotation(context), false)
        val highResolution = CameraProfileResolver.isHighResolutionEnabled(cameraSettings)
        // The high-resolution size is used only when it is enabled and also present. For example,
        // if it is enabled but that size is null, the normal analysis size is used.
        val analysisSize = (if (highResolution) sizes.imageAnalysisHighResolutionSize else null) ?: sizes.imageAnalysisSize
        val pictureSize = (if (highResolution) sizes.pictureHighResolutionSize else null) ?: sizes.pictureSize

        val useCases = ArrayList<UseCase>()
        // The provider is read only here, so setting it after n takes effect only at the next n.
        previewSurfaceProvider?.let { surfaceProvider ->
            val preview = Preview.Builder()
                .setResolutionSelector(resolution(sizes.previewSize))
                .setTargetRotation(sizes.rotation)
                .build()
            preview.setSurfaceProvider(mainExecutor, surfaceProvider)
            useCases += preview
        }
        // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are dropped, and
        // the listener gets the newest one.
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(resolution(analysisSize))
            .setTargetRotation(sizes.rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(analysisExecutor) { image -> deliver(image) }
        useCases += analysis
        val capture = ImageCapture.Builder()
            .setResolutionSelector(resolution(pictureSize))
            .setTargetRotation(sizes.rotation)
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()
        useCases += capture

        // Filtering by camera id makes the selector match exactly the camera chosen above.
        val selector = CameraSelector.Builder()
            .addCameraFilter { infos -> infos.filter { apiHelper.toCamera2Info(it).cameraId == chosen.cameraId } }
            .build()
        // Clears any earlier binding first, so a repeated n does not leave the old use cases or
        // analyzer attached.
        unbind()
        // If this throws, the fields stay cleared by unbind, and n turns the exception into a
        // Failed event.
        provider.bindToLifecycle(lifecycleOwner, selector, *useCases.toTypedArray())
        boundUseCases = useCases
        imageAnalysis = analysis
        imageCapture = capture
        return FrameProducer.Event.CameraInitialized(cameraInfo)
    }

    override fun setFrameListener(listener: ((Frame) -> Unit)?) {
        frameListener = listener
    }

    override fun takePhoto(onPhoto: (Frame?) -> Unit) {
        val capture = imageCapture
        // Before a successful bind, or after unbind or release, the callback gets null at once.
        if (capture == null) {
            onPhoto(null)
            return
        }
        capture.takePicture(mainExecutor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // The ImageProxy goes on inside the frame and is not closed here.
                onPhoto(toFrame(image))
            }

            override fun onError(exception: ImageCaptureException) {
                onPhoto(null)
            }
        })
    }

    override fun release() {
        frameListener = null
        unbind()
        // The analyzer is cleared in unbind before the executor shuts down, so no new frames are
        // handed to it.
        analysisExecutor.shutdown()
    }

    private fun unbind() {
        imageAnalysis?.clearAnalyzer()
        val provider = cameraProvider
        if (provider != null && boundUseCases.isNotEmpty()) {
            provider.unbind(*boundUseCases.toTypedArray())
        }
        boundUseCases = emptyList()
        imageAnalysis = null
        imageCapture = null
    }

    private fun deliver(image: ImageProxy) {
        // Read once into a local, so a concurrent release cannot null it between the check and the
        // call.
        val listener = frameListener
        if (listener == null) {
            // CameraX sends the next analysis frame only after this one is closed, so a frame with
            // no listener must be closed here.
            image.close()
            return
        }
        listener(toFrame(image))
    }

    /** The image as a frame that keeps the camera image until it is closed. */
    private fun toFrame(image: ImageProxy): Frame {
        // The native path replaces the whole format switch below.
        if (nativeUtilLoaded) {
            return nativeUtil.toCameraFrame(image)
        }
        // The frame's timing is the camera's timestamp for the image.
        val timing: Array<Frame.FrameInfo> = arrayOf(Frame.FrameInfo.TimingFrameInfo(image.imageInfo.timestamp))
        // Only YUV_420_888 is converted; every other format takes the single-plane JPEG path.
        return when (image.format) {
            ImageFormat.YUV_420_888 -> CameraFrame(
                Size(image.width, image.height), ImageFormat.NV21, image.imageInfo.rotationDegrees,
                Nv21Converter.toNv21(image), timing, image
            )
            else -> {
                // A JPEG image carries the whole compressed photo in its one plane.
                val buffer = image.planes[0].buffer
                // remaining() is the byte count from the buffer's position to its limit, which is
                // all of the compressed photo.
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                CameraFrame(
                    Size(image.width, image.height), ImageFormat.JPEG, image.imageInfo.rotationDegrees,
                    bytes, timing, image
                )
            }
        }
    }

    /**
     * If the exact size is not offered, CameraX takes the closest smaller size, and a larger one
     * only when no smaller size exists.
     */
    private fun resolution(size: Size): ResolutionSelector = ResolutionSelector.Builder()
        .setResolutionStrategy(ResolutionStrategy(size, ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER))
        .build()
}
