package com.lanlazo.renbedex.workflow.fragment

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.renbedex.toFinalResult
import com.lanlazo.renbedex.camera.frameproducers.FrameProducer
import com.lanlazo.renbedex.controller.RenbeDexController
import com.lanlazo.renbedex.controller.a.ControllerException
import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.LiveDataUtils
import com.lanlazo.renbedex.core.MibiData
import com.lanlazo.renbedex.core.RenbeDexSettings
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.document.RenbeDexDocumentAnalyzer
import com.lanlazo.renbedex.workflow.RenbeDexErrorResult
import com.lanlazo.renbedex.workflow.RenbeDexFinalResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import renbedex.settings.resolveQuality
import java.io.ByteArrayOutputStream

/**
 * The state of one document capture session, kept across the screen's configuration changes:
 * [g] starts it with its settings, frames from the screen's camera are analysed into hints until
 * the document may be taken, the photo becomes the session's result ([n]) or the session ends in
 * an error ([l]); [i] ends the session.
 */
class a_2(application: Application) : AndroidViewModel(application) {

    private val settings = MutableLiveData<RenbeDexSettings>()
    private val hint = MutableLiveData<UserAction>()
    private val captureRequested = MutableLiveData<Boolean>()
    private val captured = MutableLiveData<RenbeDexFinalResult>()
    private val result = MutableLiveData<RenbeDexFinalResult>()
    private val error = MutableLiveData<RenbeDexErrorResult>()

    private var controller: RenbeDexController? = null

    /** Set once the photo is asked for; later frames are not analysed. */
    @Volatile
    private var capturing = false

    /** Starts the session with [settings]. */
    fun g(settings: RenbeDexSettings) {
        MibiData.startSession(SESSION_TAG, settings)
        controller?.release()
        controller = RenbeDexController(getApplication(), settings)
        capturing = false
        this.settings.value = settings
    }

    /** The result of the session, once the photo is taken and shown as taken. */
    fun n(): LiveData<RenbeDexFinalResult> = result

    /** Why the session ended without a result. */
    fun l(): LiveData<RenbeDexErrorResult> = error

    /** Ends the session. */
    fun i() {
        controller?.release()
        controller = null
        MibiData.clearSession(SESSION_TAG)
    }

    fun settings(): LiveData<RenbeDexSettings> = settings

    /** What the user should do next. */
    fun hint(): LiveData<UserAction> = hint

    /** True once the document may be taken automatically. */
    fun captureRequested(): LiveData<Boolean> = captureRequested

    /** The result, once the photo is taken; [publishResult] hands it on as the session's result. */
    fun captured(): LiveData<RenbeDexFinalResult> = captured

    /** Analyses a frame of the camera and closes it. Called on the camera's thread. */
    fun onFrame(frame: Frame) {
        frame.use {
            val current = controller ?: return
            if (capturing) return
            try {
                val processed = runBlocking { current.processFrame(frame) }
                LiveDataUtils.postOrSetValue(hint, processed.userAction)
                val automatic = settings.value?.analysis?.a?.j() != RenbeDexSettings.Analysis.Document.Trigger.MANUAL
                if (processed.readyToCapture && automatic) {
                    capturing = true
                    LiveDataUtils.postOrSetValue(captureRequested, true)
                }
            } catch (e: ControllerException) {
                capturing = true
                fail(reasonOf(e.error))
            }
        }
    }

    /** The user asks for the photo. */
    fun onManualCapture() {
        capturing = true
    }

    /** The photo was taken ([photo] is null when that failed); it becomes the session's result. */
    fun onPhoto(photo: Frame?, manual: Boolean) {
        val current = controller
        val currentSettings = settings.value
        if (photo == null || current == null || currentSettings == null) {
            photo?.close()
            fail(RenbeDexErrorResult.Reason.CAMERA_FAILED)
            return
        }
        viewModelScope.launch(Dispatchers.Default) {
            val quality = currentSettings.analysis.resolveQuality(currentSettings.useCase)
            val jpeg = photo.use { encodeJpeg(it, quality) }
            if (jpeg == null) {
                fail(RenbeDexErrorResult.Reason.CAMERA_FAILED)
                return@launch
            }
            val finished = current.finish(jpeg, quality, manual)
            LiveDataUtils.postOrSetValue(captured, toFinalResult(finished))
        }
    }

    /** Hands the taken result on as the session's result. */
    fun publishResult() {
        captured.value?.let { result.value = it }
    }

    /** The camera could not be used for [event]'s reason. */
    fun onCameraError(event: FrameProducer.Event.InitializationError) {
        fail(
            when (event) {
                FrameProducer.Event.InitializationError.CameraNotAvailable -> RenbeDexErrorResult.Reason.CAMERA_NOT_AVAILABLE
                FrameProducer.Event.InitializationError.InsufficientCamera -> RenbeDexErrorResult.Reason.INSUFFICIENT_CAMERA
                is FrameProducer.Event.InitializationError.Failed -> RenbeDexErrorResult.Reason.CAMERA_FAILED
            }
        )
    }

    fun onCameraPermissionDenied() {
        fail(RenbeDexErrorResult.Reason.CAMERA_PERMISSION_DENIED)
    }

    override fun onCleared() {
        i()
    }

    private fun fail(reason: RenbeDexErrorResult.Reason) {
        LiveDataUtils.postOrSetValue(error, RenbeDexErrorResult(reason))
    }

    private fun reasonOf(error: RenbeDexController.Error): RenbeDexErrorResult.Reason = when (error) {
        is RenbeDexController.Error.DocumentFailure ->
            if (error.failure is RenbeDexDocumentAnalyzer.Result.Failure.License) {
                RenbeDexErrorResult.Reason.LICENSE
            } else {
                RenbeDexErrorResult.Reason.ANALYSIS_UNAVAILABLE
            }
        is RenbeDexController.Error.FaceFailure -> RenbeDexErrorResult.Reason.ANALYSIS_UNAVAILABLE
    }

    /** The photo turned upright and compressed at [quality]; null when it cannot be decoded. */
    private fun encodeJpeg(photo: Frame, quality: Int): ByteArray? {
        val width = photo.imageSize.width
        val height = photo.imageSize.height
        val jpeg = when (photo.imageFormat) {
            ImageFormat.JPEG -> photo.imageBytes
            ImageFormat.NV21 -> ByteArrayOutputStream().also {
                YuvImage(photo.imageBytes, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(Rect(0, 0, width, height), 100, it)
            }.toByteArray()
            else -> return null
        }
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return null
        val upright = if (photo.rotationDegrees % 360 == 0) {
            decoded
        } else {
            val matrix = Matrix().apply { postRotate(photo.rotationDegrees.toFloat()) }
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }
        val out = ByteArrayOutputStream()
        upright.compress(Bitmap.CompressFormat.JPEG, quality, out)
        if (upright !== decoded) upright.recycle()
        decoded.recycle()
        return out.toByteArray()
    }

    private companion object {
        const val SESSION_TAG = "RenbeDexWorkflow"
    }
}
