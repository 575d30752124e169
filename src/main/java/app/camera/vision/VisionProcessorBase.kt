package app.camera.vision

import atws.camera.GraphicOverlay
import camera.frame.ImageFrame
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs an ML Kit detector over the NV21 frames of the camera, one frame at a time: a frame that
 * arrives while the detector is still busy with the previous one is dropped. Results and failures
 * are delivered on the main thread.
 */
abstract class VisionProcessorBase<T> : ImageProcessor {

    private val busy = AtomicBoolean(false)

    override fun processImage(data: ByteBuffer, frame: ImageFrame, graphicOverlay: GraphicOverlay) {
        if (!busy.compareAndSet(false, true)) {
            return
        }
        val image = try {
            InputImage.fromByteBuffer(data, frame.width, frame.height, frame.rotationDegrees, InputImage.IMAGE_FORMAT_NV21)
        } catch (e: IllegalArgumentException) {
            busy.set(false)
            onFailure(e)
            return
        }
        detectInImage(image)
            .addOnSuccessListener { results ->
                busy.set(false)
                onSuccess(image, results, graphicOverlay)
            }
            .addOnFailureListener { e ->
                busy.set(false)
                onFailure(e)
            }
    }

    protected abstract fun detectInImage(image: InputImage): Task<T>

    protected abstract fun onSuccess(image: InputImage, results: T, overlay: GraphicOverlay)

    protected abstract fun onFailure(e: Exception)
}
