/*
 * Runs ML Kit QR scanning on camera frames and steers the camera workflow with the results. The
 * base class calls detectInImage, then onSuccess or onFailure. onSuccess passes the barcodes to
 * processResults, which does nothing unless the workflow model is active. It then picks the first
 * barcode whose box covers the overlay centre and redraws. With no match it shows an animated
 * ripple reticle and posts DETECTING. Otherwise it stops the animation, posts DETECTED and
 * publishes the barcode. stop closes the scanner.
 */
package barcode

import app.camera.vision.ReticleAnimator
import app.camera.vision.VisionProcessorBase
import atws.camera.CameraWorkflowModel
import atws.camera.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.IOException
import utils.CommonUtils2

class BarcodeProcessor(graphicOverlay: GraphicOverlay, private val workflowModel: CameraWorkflowModel) : VisionProcessorBase<List<Barcode>>() {

    private val barcodeScanner: BarcodeScanner
    private val reticleAnimator: ReticleAnimator

    init {
        // Only QR codes are requested, so barcodes in other formats are never reported.
        val options = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build()
        barcodeScanner = BarcodeScanning.getClient(options)
        reticleAnimator = ReticleAnimator(graphicOverlay)
    }

    override fun onFailure(e: Exception) {
        CommonUtils2.logErrorWithCause("Barcode detection failed!", e)
    }

    override fun onSuccess(image: InputImage, results: List<Barcode>, overlay: GraphicOverlay) {
        processResults(image, results, overlay)
    }

    override fun detectInImage(image: InputImage): Task<List<Barcode>> {
        return barcodeScanner.process(image)
    }

    fun processResults(image: InputImage, results: List<Barcode>, graphicOverlay: GraphicOverlay) {
        // When the workflow is inactive, the overlay is left as it was and no state is posted.
        if (!workflowModel.isActive()) return

        CommonUtils2.logDebug("Barcode result size: ${results.size}")
        // Picks the barcode, if exists, that covers the center of graphic overlay
        val resultInsideReticleRect = results.firstOrNull { barcode ->
            barcode.boundingBox?.let { rect ->
                val reticleTransformedRect = graphicOverlay.translateRect(rect)
                // The box is mapped into overlay coordinates before the test, and a barcode
                // without a box never matches. On a 1000×800 overlay the test point is (500, 400).
                reticleTransformedRect.contains(graphicOverlay.width / 2f, graphicOverlay.height / 2f)
            } ?: false
        }

        // The overlay is cleared on every processed frame, so a new reticle replaces the last one
        // instead of stacking on it.
        graphicOverlay.clearGraphics()
        if (resultInsideReticleRect == null) {
            reticleAnimator.start()
            graphicOverlay.addGraphic(RippleReticle(graphicOverlay, reticleAnimator))
            workflowModel.postWorkflowState(CameraWorkflowModel.WorkflowState.DETECTING)
        } else {
            reticleAnimator.cancel()
            workflowModel.postWorkflowState(CameraWorkflowModel.WorkflowState.DETECTED)
            // This uses LiveData.setValue, which must run on the main thread.
            workflowModel.getResultLiveData().value = resultInsideReticleRect
        }

        graphicOverlay.invalidate()
    }

    override fun stop() {
        try {
            barcodeScanner.close()
        } catch (e: IOException) {
            CommonUtils2.logErrorWithCause("Failed to close barcode detector!", e)
        }
    }
}
