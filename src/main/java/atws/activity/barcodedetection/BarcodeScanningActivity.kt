/*
 * Scans a barcode with the camera and returns its raw text to the calling fragment as an activity
 * result. On resume the activity checks the camera permission and requests it if needed. Once it
 * is granted, startDetecting attaches a BarcodeProcessor to the CameraSource and posts DETECTING
 * to the shared CameraWorkflowModel. LiveData observers registered in onCreate then start the
 * preview on DETECTING, stop it on DETECTED, and finish with RESULT_OK when a Barcode result
 * arrives. The workflowState field holds the last state acted on, so repeated posts are ignored,
 * and onPause resets it so the next resume can start the camera again.
 */
package atws.activity.barcodedetection

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import atws.app.R
import atws.camera.CameraSourcePreview
import atws.camera.CameraWorkflowModel
import atws.camera.CameraWorkflowModel.WorkflowState
import atws.camera.CameraWorkflowModel.WorkflowState.DETECTING
import atws.camera.CameraWorkflowModel.WorkflowState.NOT_STARTED
import atws.camera.GraphicOverlay
import atws.shared.util.PermissionsManager
import atws.shared.util.ScreenMetrics
import camera.CameraSource
import com.google.mlkit.vision.barcode.common.Barcode
import utils.CommonUtils2
import barcode.BarcodeProcessor
import java.io.IOException

class BarcodeScanningActivity : AppCompatActivity() {
    private var cameraPreview: CameraSourcePreview? = null
    private var graphicOverlay: GraphicOverlay? = null
    private var workflowModel: CameraWorkflowModel? = null
    /**
     * Last workflow state this activity acted on. onWorkflowStateChanged compares new values
     * against it, so a value that LiveData delivers again when the observer becomes active does
     * not start or stop the camera a second time.
     */
    private var workflowState: WorkflowState? = null
    /**
     * Created in onCreate on the overlay view and released and nulled in onDestroy;
     * startCameraSource returns early while it is null.
     */
    private var cameraSource: CameraSource? = null

    /**
     * Runs on every resume once the permission is granted, so each resume attaches a new
     * BarcodeProcessor. The model is deactivated first because startCameraSource only starts the
     * preview when the model reports inactive. The state is reset to NOT_STARTED so the DETECTING
     * post below differs from the stored state.
     */
    private fun startDetecting() {
        workflowModel?.deactivate()
        workflowState = NOT_STARTED
        cameraSource?.setFrameProcessor(
                BarcodeProcessor(
                    graphicOverlay!!,
                    workflowModel!!,
                )
        )
        // The camera is not started here: this post reaches onWorkflowStateChanged through the
        // LiveData observer, which calls startCameraSource.
        workflowModel?.postWorkflowState(DETECTING)
    }

    /**
     * Does nothing when the model is missing or inactive, so the calls from onPause and from the
     * DETECTED state do not stop the preview twice.
     */
    private fun stopCameraSource() {
        if (workflowModel == null)
            return
        if (workflowModel!!.isActive()) {
            workflowModel!!.deactivate()
            cameraPreview?.stop()
        }
    }

    /**
     * RESULT_FIRST_USER lets the caller tell a camera error apart from a denied permission, which
     * finishes without setting a result and so yields RESULT_CANCELED.
     */
    private fun cameraFailure(e: IOException) {
        CommonUtils2.logErrorWithCause("Failed to start camera preview!", e)
        setResult(RESULT_FIRST_USER)
        finish()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.barcode_scanning_fragment)
        cameraPreview = findViewById<CameraSourcePreview>(R.id.camera_preview)
        val overlay = findViewById<GraphicOverlay>(R.id.camera_preview_graphic_overlay)
        // The camera source is bound to the overlay before setupWorkflowModel registers the
        // observers that will start it.
        cameraSource = CameraSource(overlay)
        graphicOverlay = overlay
        setupWorkflowModel()

        // On Android 11 and later the window is drawn edge to edge with a transparent status bar,
        // and light status bar appearance is turned off so the icons stay light over the camera
        // image.
        if (ScreenMetrics.isAndroid11Plus) {
            enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
                    navigationBarStyle = SystemBarStyle.dark(ScreenMetrics.darkOverlayColor)
            )
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        } else {
            window.navigationBarColor = Color.TRANSPARENT
        }

        // The listener pads the container by the system bar and cutout insets and consumes them,
        // so child views receive no further insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container), ::applySystemBarInsets)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nulling the field after release makes startCameraSource skip any later start.
        cameraSource?.release()
        cameraSource = null
    }

    override fun onPause() {
        super.onPause()
        // Resetting the state lets the DETECTING posted on the next resume pass the duplicate
        // check in onWorkflowStateChanged.
        workflowState = NOT_STARTED
        stopCameraSource()
    }

    /**
     * Only the request made with requestCodeInitial is handled here. The loop starts detecting on
     * the first granted CAMERA entry. Any other outcome, including empty arrays, finishes the
     * activity without setting a result.
     */
    override fun onRequestPermissionsResult(i: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (i == PermissionsManager.requestCodeInitial) {
            // A count other than one is only logged; the loop below still checks every entry.
            if (permissions.size != 1) {
                CommonUtils2.logError("Only one, the CAMERA permission was requested, but number of permissions arrived in onRequestPermissionsResult(... ) is ${permissions.size}")
            }
            for (ind in permissions.indices) {
                if (grantResults[ind] == PackageManager.PERMISSION_GRANTED) {
                    val permission = permissions[ind]
                    if (android.Manifest.permission.CAMERA == permission) {
                        startDetecting()
                        return
                    }
                }
            }
            //the permission request was denied
            finish()
        } else {
            super.onRequestPermissionsResult(i, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()

        // Detection is restarted on every resume, because onPause has stopped the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PermissionsManager.requestCodeInitial)
        } else {
            startDetecting()
        }
    }

    private fun setupWorkflowModel() {
        workflowModel = ViewModelProvider(this).get(CameraWorkflowModel::class.java)
        // Both observers follow this activity's lifecycle. A result that is not a Barcode is cast
        // to null and then ignored by onBarcodeDetected.
        workflowModel!!.getWorkflowStateLiveData().observe(this) { onWorkflowStateChanged(this, it) }
        workflowModel!!.getResultLiveData().observe(this) { onBarcodeDetected(this, it as? Barcode) }
    }

    private fun startCameraSource() {
        workflowModel ?: return
        cameraSource ?: return

        // The model is activated before the preview starts, so a second DETECTING while active
        // does nothing. A failure to start the preview reaches cameraFailure through the callback.
        if (!workflowModel!!.isActive()) {
            workflowModel!!.activate()
            cameraPreview?.start(cameraSource!!) { handleCameraFailure(this, it) }
        }
    }

    companion object {
        /**
         * For the caller's result handling: returns the text stored under BarcodeTextKey, or null
         * when the extra is absent or the barcode's raw value was null.
         */
        @JvmStatic
        fun readBarcodeText(result: Intent): String? = result.getStringExtra(BarcodeTextKey)

        /**
         * Launching through fragment.startActivityForResult delivers the result, with requestCode,
         * to that fragment rather than to its activity.
         */
        @JvmStatic
        fun startScanner(fragment: Fragment, requestCode: Int) {
            val activityIntent = Intent(fragment.requireContext(), BarcodeScanningActivity::class.java)
            fragment.startActivityForResult(activityIntent, requestCode)
        }

        private fun handleCameraFailure(activity: BarcodeScanningActivity, e: IOException) {
            activity.cameraFailure(e)
        }

        private fun applySystemBarInsets(view: View?, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
            // Both types are combined so the padding also keeps content out of a display cutout.
            val systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            view?.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, systemBarInsets.bottom)

            return WindowInsetsCompat.CONSUMED
        }

        private fun onWorkflowStateChanged(activity: BarcodeScanningActivity, workflowState: CameraWorkflowModel.WorkflowState?) {
            // An example: after onPause the stored state is NOT_STARTED, so a posted DETECTING
            // starts the camera, while a second DETECTING is skipped. States other than DETECTING
            // and DETECTED only update the stored value.
            if (workflowState == null || activity.workflowState == workflowState) {
                return
            }

            activity.workflowState = workflowState
            CommonUtils2.logDebug("Current workflow state: ${workflowState.name}")
            when (workflowState) {
                DETECTING -> activity.startCameraSource()
                CameraWorkflowModel.WorkflowState.DETECTED -> activity.stopCameraSource()
                else -> Unit
            }
        }

        private fun onBarcodeDetected(activity: BarcodeScanningActivity, barcode: Barcode?) {
            // The first non-null barcode sets RESULT_OK with its raw text and finishes the
            // activity. A null value leaves detection running.
            barcode?.let {
                activity.setResult(RESULT_OK, createResultIntent(it.rawValue))
                activity.finish()
            }
        }

        private fun createResultIntent(barcodeText: String?): Intent {
            val intent = Intent()
            intent.putExtra(BarcodeTextKey, barcodeText)
            return intent
        }

        /**
         * Shared by createResultIntent when writing the result and by readBarcodeText when reading
         * it, so the two always use the same key.
         */
        private const val BarcodeTextKey = "atws.activity.barcodedetection.BarcodeText"
    }
}
